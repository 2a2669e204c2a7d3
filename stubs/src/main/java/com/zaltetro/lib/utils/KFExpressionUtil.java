/*
 * Stands in for the missing engine of the bundled customer-service library (com.zaltetro.lib):
 * a small working replacement written from the bundled callers in this tree.
 */
package com.zaltetro.lib.utils;

import android.content.Context;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ImageSpan;

import com.zaltetro.lib.ui.widgets.KFResUtil;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class KFExpressionUtil {

	/**
	 * Would turn typed face names into drawable names; the tree holds no table of face names, so
	 * the text is returned as it is.
	 */
	public static String CNtoFace(Context context, String text) {
		return text;
	}

	/**
	 * Puts the drawable of the same name over each match of regex; a match with no drawable of
	 * that name stays text.
	 */
	public static SpannableString getExpressionString(Context context, String text, String regex) {
		SpannableString spannableString = new SpannableString(text);
		Matcher matcher = Pattern.compile(regex).matcher(text);
		while (matcher.find()) {
			int resId = KFResUtil.getResofR(context).getDrawable(matcher.group());
			if (resId != 0) {
				spannableString.setSpan(new ImageSpan(context, resId), matcher.start(), matcher.end(),
						Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			}
		}
		return spannableString;
	}
}
