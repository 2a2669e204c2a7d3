package com.dalnovex.goutong.friend;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.Contacts;
import android.util.Log;

import com.dalnovex.goutong.proxy.FriendProxy;

import java.util.ArrayList;

/**
 * Collects every e-mail address and phone number of the device contacts and hands both lists to
 * FriendProxy for matching.
 */
public class ScanFriendsInPhoneBook {
	private static final String TAG = ScanFriendsInPhoneBook.class
			.getSimpleName();

	/**
	 * The callback gets onError(0) when the contacts query returns null or no rows; otherwise the
	 * result of matchUserFriends reaches it.
	 */
	public static void readAllContacts(final Context context, final FriendProxy.FriendListResponseCallback callback) {
		ContentResolver cr = context.getContentResolver();
		Cursor outer = cr.query(Contacts.CONTENT_URI, null, null, null, null);
		ArrayList<String> mobileList = new ArrayList<String>();
		ArrayList<String> mailList = new ArrayList<String>();

		if (outer != null && (outer.getCount() > 0)) {
			int i = outer.getColumnIndex(ContactsContract.Contacts._ID);

			// Each contact costs two further queries, one for phones and one for e-mails, so the
			// work grows with contact count.
			while (outer.moveToNext()) {
				String id = outer.getString(i);
				readMobileList(context, id, mobileList);
				readMailList(context, id, mailList);
			}

			outer.close();

			// Matching starts only after the cursor is closed and both lists are fully filled.
			FriendProxy fp = new FriendProxy(context);
			fp.matchUserFriends(mailList, mobileList, callback);
		}else{
			callback.onError(0);
			if(outer != null){
				outer.close();
			}
		}
	}

	/**
	 * Appends every e-mail row of the contact with this id to mailList and returns the same list;
	 * a null cursor is only logged.
	 */
	private static ArrayList<String> readMailList(Context context, String id,
			ArrayList<String> mailList) {
		Cursor cursor = context.getContentResolver().query(Email.CONTENT_URI,
				null, ContactsContract.CommonDataKinds.Email.CONTACT_ID + "="
						+ id, null, null);
		if (cursor == null) {
			Log.d(TAG, "Read mail list error." + id);
		} else {
			// Column 0 is kept when the cursor is empty, but the loop below then never reads it.
			int addressColumn = 0;
			if (cursor.getCount() > 0) {
				addressColumn = cursor.getColumnIndex(Email.DATA);
			}
			while (cursor.moveToNext()) {
				mailList.add(cursor.getString(addressColumn));
			}
			cursor.close();
		}
		return mailList;

	}

	/**
	 * Same as readMailList but for phone rows, appending Phone.DATA values to mobileList.
	 */
	private static ArrayList<String> readMobileList(Context context, String id,
			ArrayList<String> mobileList) {
		Cursor cursor = context.getContentResolver()
				.query(Phone.CONTENT_URI,
						null,
						ContactsContract.CommonDataKinds.Phone.CONTACT_ID + "="
								+ id, null, null);
		if (cursor == null) {
			Log.d(TAG, "Read mobile list error." + id);
		} else {
			int numberColumn = 0;
			if (cursor.getCount() > 0) {
				numberColumn = cursor.getColumnIndex(Phone.DATA);
			}
			while (cursor.moveToNext()) {
				mobileList.add(cursor.getString(numberColumn));
			}
			cursor.close();
		}
		return mobileList;
	}
	
	
	
}
