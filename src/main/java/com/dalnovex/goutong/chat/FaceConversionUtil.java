package com.dalnovex.goutong.chat;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ImageSpan;

import com.dalnovex.goutong.utils.FileUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 表情转换：把文字中的表情编码替换成表情图片。
 * 表情表来自 assets/emoji，每行 "图片文件名,表情编码"，例如 "e001.png,[微笑]"；
 * 图片按文件名（去掉扩展名）在 drawable 中查找，即 e001..e085。
 */
public class FaceConversionUtil {
	/** 表情图片的显示大小（dp） */
	private static final int FACE_SIZE_DP = 20;

	private static FaceConversionUtil mFaceConversionUtil;

	/** 表情编码 -> drawable 资源 id */
	private Map<String, Integer> mEmojiMap;
	private Pattern mPattern;

	private FaceConversionUtil() {
	}

	/**
	 * Lazy singleton. The table loads on the first non-empty text.
	 */
	public static synchronized FaceConversionUtil getInstace() {
		if (mFaceConversionUtil == null) {
			mFaceConversionUtil = new FaceConversionUtil();
		}
		return mFaceConversionUtil;
	}

	/**
	 * 得到带表情图片的文字
	 */
	public SpannableString getExpressionString(Context context, String str) {
		// Null becomes empty text. With no usable table entries, the text comes back without
		// pictures.
		SpannableString spannableString = new SpannableString(str == null ? "" : str);
		if (TextUtils.isEmpty(str)) {
			return spannableString;
		}
		loadEmoji(context);
		if (mPattern == null) {
			return spannableString;
		}
		// 20 dp in pixels, truncated. For example, density 2.0 gives 40 px.
		int size = (int) (FACE_SIZE_DP * context.getResources().getDisplayMetrics().density);
		Matcher matcher = mPattern.matcher(str);
		while (matcher.find()) {
			// Never null, because the pattern is built only from map keys.
			Integer resId = mEmojiMap.get(matcher.group());
			Drawable drawable = context.getResources().getDrawable(resId);
			drawable.setBounds(0, 0, size, size);
			spannableString.setSpan(new ImageSpan(drawable), matcher.start(), matcher.end(),
					Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		}
		return spannableString;
	}

	/**
	 * 读取表情表，只读一次；找不到图片的表情跳过
	 */
	private synchronized void loadEmoji(Context context) {
		// The map is set before reading, so a failed read leaves it empty, the file is not read
		// again, and mPattern stays null.
		if (mEmojiMap != null) {
			return;
		}
		mEmojiMap = new HashMap<String, Integer>();
		List<String> lines = FileUtil.getEmojiFile(context);
		if (lines == null) {
			return;
		}
		for (String line : lines) {
			int comma = line.indexOf(',');
			// Skips lines with no comma, with the comma first, or with the comma last. The split
			// is at the first comma, so a code may contain commas.
			if (comma <= 0 || comma == line.length() - 1) {
				continue;
			}
			String fileName = line.substring(0, comma).trim();
			String code = line.substring(comma + 1).trim();
			int dot = fileName.lastIndexOf('.');
			String name = dot > 0 ? fileName.substring(0, dot) : fileName;
			int resId = context.getResources().getIdentifier(name, "drawable",
					context.getPackageName());
			// The first entry for a code wins. Codes without a drawable are dropped.
			if (resId == 0 || code.length() == 0 || mEmojiMap.containsKey(code)) {
				continue;
			}
			mEmojiMap.put(code, resId);
		}
		// 长的编码在前，重叠时优先匹配较长的
		List<String> codes = new ArrayList<String>(mEmojiMap.keySet());
		// Alternatives are tried left to right, so longer codes must come first.
		Collections.sort(codes, new Comparator<String>() {
			@Override
			public int compare(String lhs, String rhs) {
				return rhs.length() - lhs.length();
			}
		});
		StringBuilder regex = new StringBuilder();
		for (String code : codes) {
			if (regex.length() > 0) {
				regex.append('|');
			}
			// Quoted so that characters such as [ and ] in codes match literally.
			regex.append(Pattern.quote(code));
		}
		if (regex.length() > 0) {
			mPattern = Pattern.compile(regex.toString());
		}
	}
}
