/*
 * Stands in for the missing engine of the bundled customer-service library (com.zaltetro.lib):
 * a small working replacement written from the bundled callers in this tree.
 */
package com.zaltetro.lib.db;

import android.content.Context;

/**
 * Entry point to the message store. Getting it once opens the database and sets up
 * KFMessageDatabase, whose static methods can be used after that.
 */
public class KFMessageHelper {

	private static KFMessageHelper sMessageHelper;

	private KFMessageDatabase mMessageDatabase;

	private KFMessageHelper(Context context) {
		mMessageDatabase = new KFMessageDatabase(context.getApplicationContext());
	}

	public static synchronized KFMessageHelper getMessageHelper(Context context) {
		if (sMessageHelper == null) {
			sMessageHelper = new KFMessageHelper(context);
		}
		return sMessageHelper;
	}

	public void deleteMessages(String kefuname) {
		KFMessageDatabase.deleteMessages(kefuname);
	}
}
