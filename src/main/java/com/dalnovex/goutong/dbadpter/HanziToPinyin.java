package com.dalnovex.goutong.dbadpter;

import android.icu.text.Transliterator;

import java.util.ArrayList;

/**
 * Splits a name into tokens for sorting and searching: runs of Latin-1 characters, single Han
 * characters with their upper-case pinyin, and runs of anything else. Same API as the
 * ContactsProvider class of this name; the pinyin comes from ICU's Han-Latin transliterator.
 */
public class HanziToPinyin {

	/**
	 * Han to Latin using name readings, then accents stripped to ASCII, then upper case.
	 */
	private static final String TRANSLITERATOR_ID = "Han-Latin/Names; Latin-Ascii; Any-Upper";

	private static HanziToPinyin sInstance;

	private Transliterator mTransliterator;

	public static class Token {
		public static final int LATIN = 1;
		public static final int PINYIN = 2;
		public static final int UNKNOWN = 3;

		public int type;
		public String source;
		public String target;

		public Token() {
		}

		public Token(int type, String source, String target) {
			this.type = type;
			this.source = source;
			this.target = target;
		}
	}

	/**
	 * Throwable also covers devices without android.icu, where loading the class fails.
	 */
	private HanziToPinyin() {
		try {
			mTransliterator = Transliterator.getInstance(TRANSLITERATOR_ID);
		} catch (Throwable e) {
			// Without ICU every non Latin-1 character becomes an UNKNOWN token.
			mTransliterator = null;
		}
	}

	public static synchronized HanziToPinyin getInstance() {
		if (sInstance == null) {
			sInstance = new HanziToPinyin();
		}
		return sInstance;
	}

	/**
	 * Whitespace ends a token and is dropped. Consecutive characters of the same kind (Latin or
	 * unknown) are joined into one token; every Han character is a token of its own.
	 */
	public synchronized ArrayList<Token> get(String input) {
		ArrayList<Token> tokens = new ArrayList<Token>();
		if (input == null || input.length() == 0) {
			return tokens;
		}
		StringBuilder sb = new StringBuilder();
		// The start type does not matter, because flushing an empty buffer adds nothing.
		int bufferType = Token.LATIN;
		int length = input.length();
		for (int i = 0; i < length; i++) {
			char c = input.charAt(i);
			if (Character.isWhitespace(c)) {
				addToken(sb, tokens, bufferType);
			} else if (c < 256) {
				if (bufferType != Token.LATIN) {
					addToken(sb, tokens, bufferType);
				}
				bufferType = Token.LATIN;
				sb.append(c);
			} else {
				String pinyin = toPinyin(c);
				if (pinyin != null) {
					// The pending buffer is flushed first so that tokens keep the input order.
					addToken(sb, tokens, bufferType);
					tokens.add(new Token(Token.PINYIN, String.valueOf(c), pinyin));
				} else {
					if (bufferType != Token.UNKNOWN) {
						addToken(sb, tokens, bufferType);
					}
					bufferType = Token.UNKNOWN;
					sb.append(c);
				}
			}
		}
		addToken(sb, tokens, bufferType);
		return tokens;
	}

	/**
	 * Returns the pinyin of one character, or null when it has none (the transliterator gives
	 * back the character unchanged or something that is not plain letters).
	 */
	private String toPinyin(char c) {
		if (mTransliterator == null) {
			return null;
		}
		String source = String.valueOf(c);
		// Any character whose result is only A-Z becomes a PINYIN token, whether or not it is Han.
		// Results with spaces, digits or marks count as none.
		String result = mTransliterator.transliterate(source).trim();
		if (result.length() == 0 || result.equals(source)) {
			return null;
		}
		for (int i = 0; i < result.length(); i++) {
			char ch = result.charAt(i);
			if (ch < 'A' || ch > 'Z') {
				return null;
			}
		}
		return result;
	}

	/**
	 * An empty buffer adds nothing, so repeated whitespace makes no empty tokens. Non-pinyin
	 * tokens have the same source and target.
	 */
	private void addToken(StringBuilder sb, ArrayList<Token> tokens, int tokenType) {
		if (sb.length() == 0) {
			return;
		}
		String str = sb.toString();
		tokens.add(new Token(tokenType, str, str));
		sb.setLength(0);
	}
}
