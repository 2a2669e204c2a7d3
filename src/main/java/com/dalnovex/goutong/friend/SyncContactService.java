package com.dalnovex.goutong.friend;

import android.app.Service;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.ContentObserver;
import android.database.Cursor;
import android.os.Handler;
import android.os.IBinder;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.Data;
import android.util.Log;

import com.dalnovex.goutong.dbadpter.ContactsDbAdapter;
import com.dalnovex.goutong.dbadpter.FriendsDbAdapter;
import com.dalnovex.goutong.dbadpter.ProfileDbAdapter;
import com.dalnovex.goutong.dbadpter.PropertiesDbAdapter;
import com.dalnovex.goutong.model.ContactModel;
import com.dalnovex.goutong.model.ProfileModel;
import com.dalnovex.goutong.proxy.FriendProxy;
import com.dalnovex.goutong.utils.GTThreadsPool;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Reads new device contacts, stores them locally, uploads them to the server and marks those the
 * server reports as registered users.
 */
public class SyncContactService extends Service {

	private static final String TAG = SyncContactService.class.getSimpleName();

	private FriendProxy mFriendProxy;

	private ProfileDbAdapter mProfileDbAdapter;

	private ArrayList<String> mMatchContactlist = new ArrayList<String>();

	private ProfileModel mProfileModel;

	public ArrayList<ContactModel> mContactSimpleInfo;

	private PersonObserver mObserver;

	private ArrayList<String> mExistFriends = new ArrayList<String>();

	private String selfMsisdn;

	private long maxContactId;

	PropertiesDbAdapter mAdapter;

	public ArrayList<ContactModel> mContactFriends = new ArrayList<ContactModel>();

	/**
	 * The server replies with a JSON-like array of numbers; brackets and quotes are stripped by
	 * hand, e.g. ["13800000000","139..."] gives two entries, and empty pieces are skipped.
	 */
	private void getReturnMatchedList() {
		mFriendProxy.getMatchedContactList(mProfileDbAdapter.getActiveProfile()
				.getSysUserId(), String.valueOf(1), true,
				new FriendProxy.FriendMatchResponseCallback() {

					@Override
					public void onSuccess(String responseCode) {
						String result = responseCode.replace("[", "");
						String result2 = result.replace("]", "");
						String[] tempString = result2.split(",");
						for (int i = 0; i < tempString.length; i++) {
							String phoneString = tempString[i].replace("\"", "");
							if (!phoneString.isEmpty()) {
								mMatchContactlist.add(phoneString);
							}
						}

						parseAndShowContactList();
					}

					@Override
					public void onError(int errorCode) {

					}
				});
	}

	/**
	 * Does nothing unless at least one new non-friend contact was read and an active profile
	 * exists.
	 */
	private void matchContact() {
		Log.d(TAG, "mContactSimpleInfo=" + mContactSimpleInfo.size());
		if (mContactSimpleInfo.size() > 0 && mProfileModel != null) {
			// 所有通讯录保存本地 start
			ContactsDbAdapter.getInstance(this).updateOrInsertContacts(
					mContactSimpleInfo);
			// 所有通讯录保存本地 end
			String contactlist;
			try {
				contactlist = getAllContact();
				mFriendProxy.uploadContactList(mProfileModel.getSysUserId(),
						contactlist, String.valueOf(mContactSimpleInfo.size()),
						new FriendProxy.FriendProxyResponseCallback() {

							@Override
							public void onSuccess() {
								try {
									// Waits two seconds after the upload before asking for
									// matches; this blocks whatever thread runs the callback.
									Thread.sleep(2000);
								} catch (InterruptedException e) {
									e.printStackTrace();
								}
								getReturnMatchedList();
							}

							@Override
							public void onError(int errorCode) {

							}
						});
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * For each matched number, non-friend contacts with that msisdn are flagged as matched users
	 * and saved; every entry with that msisdn is removed from the shared list, so later matches
	 * cannot hit it again.
	 */
	private void parseAndShowContactList() {
		ArrayList<ContactModel> mContactSimpleInfo = this.mContactSimpleInfo;
		ArrayList<ContactModel> matchedList = new ArrayList<ContactModel>();
		if (mMatchContactlist != null && mMatchContactlist.size() > 0) {

			for (int i = 0; i < mMatchContactlist.size(); i++) {

				Iterator<ContactModel> iter = mContactSimpleInfo.iterator();
				String msisdnNumber = mMatchContactlist.get(i);
				while (iter.hasNext()) {
					ContactModel fdm1 = iter.next();

					if (fdm1.getMsisdn().equals(msisdnNumber)) {

						if (fdm1.getIsFriend() == 0) {
							fdm1.setIsUser(1);
							fdm1.setIsMatched(1);
							matchedList.add(fdm1);

						}
						iter.remove();
					}
				}
			}
			ContactsDbAdapter.getInstance(this)
					.updateOrInsertContacts(matchedList);
		}
	}

	/**
	 * Builds "msisdn,name;msisdn,name" with the trailing semicolon cut off, e.g. two contacts give
	 * "1,a;2,b". Returns an empty string for a null or empty list.
	 */
	public String getAllContact() throws UnsupportedEncodingException {
		String contactStr = "";
		if (mContactSimpleInfo != null && mContactSimpleInfo.size() != 0) {
			for (ContactModel fdm : mContactSimpleInfo) {
				contactStr = contactStr + fdm.getMsisdn() + ","
						+ fdm.getContactName() + ";";
			}
			Log.d("contactlist", "contactStr length=" + contactStr.length());
			contactStr = contactStr.substring(0, contactStr.length() - 1);
			Log.d("contactlist", "sub contactStr length=" + contactStr.length());
		}
		return contactStr;
	}

	@Override
	public IBinder onBind(Intent intent) {
		Log.d(TAG, "onBind");
		return null;
	}

	/**
	 * Contacts are read at start only when the success property is 1; the observer registered
	 * afterwards re-reads on every phone data change under the same condition.
	 */
	@Override
	public void onCreate() {
		super.onCreate();
		Log.d(TAG, "onCreate");
		mFriendProxy = new FriendProxy(this);
		mProfileDbAdapter = ProfileDbAdapter.getInstance(this);
		mProfileModel = mProfileDbAdapter.getActiveProfile();
		if(mProfileModel != null){
			selfMsisdn = mProfileModel.getMsisdn();
		}
		mContactSimpleInfo = new ArrayList<ContactModel>();
		mExistFriends = (ArrayList<String>) FriendsDbAdapter.getInstance(this)
				.getAllFriendsPhone();

		// 上次读取联系人信息是否成功
		if (PropertiesDbAdapter.getInstance(this).getPropertyIntValue(
				"prop_get_and_match_contact_success", 0) == 1) {
			readAllContacts();
		}

		mObserver = new PersonObserver(new Handler());
		getContentResolver().registerContentObserver(Phone.CONTENT_URI, true,
				mObserver);

	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		getContentResolver().unregisterContentObserver(mObserver);
		Log.d(TAG, "onDestroy");
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Log.d(TAG, "onStartCommand");

		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Only contacts whose id exceeds the highest id already stored are processed, so each run
	 * picks up newly added contacts only.
	 */
	@SuppressWarnings("unused")
	public void readAllContacts() {
		maxContactId = ContactsDbAdapter.getInstance(this).getMaxContactId();
		Log.d(TAG, "maxContactId=" + maxContactId);
		GTThreadsPool.getInstanse().executeLocalTask(new Runnable() {
			@Override
			public void run() {
				ContentResolver cr = getContentResolver();

				Map<Long, ArrayList<String>> funnyDict = new HashMap<Long, ArrayList<String>>();

				// The cursor is not checked for null before use.
				Cursor cur = cr.query(Phone.CONTENT_URI, new String[] {
						Phone.CONTACT_ID, Phone.DISPLAY_NAME, Phone.NUMBER,
						Data.DATA1 }, null, null, Phone.SORT_KEY_ALTERNATIVE);

				while (cur.moveToNext()) {

					Long mfriendContactId = cur.getLong(cur
							.getColumnIndex(Phone.CONTACT_ID));
					
					if(mfriendContactId > maxContactId){
						String name = cur.getString(cur
								.getColumnIndex(Phone.DISPLAY_NAME));
						String phoneNumber = cur.getString(cur
								.getColumnIndex(Data.DATA1));
						// contactName is read from DATA1, the same column as the phone number.
						String contactName = cur.getString(cur
								.getColumnIndex(Data.DATA1));
						// Spaces, dashes, parentheses and plus signs are stripped and the last 11
						// digits kept, so "+86 138-0000-0000" becomes "13800000000". Shorter
						// numbers are dropped.
						String etPhoneNumber = phoneNumber.replace(" ", "")
								.replace("-", "");

						// 如果通讯录中含有+ 45 86字符的信息则处理
						etPhoneNumber = etPhoneNumber.replace("(", "");
						etPhoneNumber = etPhoneNumber.replace(")", "");
						etPhoneNumber = etPhoneNumber.replace("+", "");
						String msisdnNumber = "";
						if (etPhoneNumber.length() < 11) {
							continue;
						} else {
							msisdnNumber = etPhoneNumber.substring(etPhoneNumber
									.length() - 11);
						}

						ContactModel fdm = new ContactModel();
						fdm.setContactId(mfriendContactId);
						fdm.setContactName(name);
						fdm.setMsisdn(msisdnNumber);
						fdm.setIsUser(0);
						fdm.setIsMatched(1);
						Log.d("nullnull", "PhoneNumber=" + msisdnNumber);
						// selfMsisdn is null when no active profile existed in onCreate; then no
						// number is skipped. Otherwise the user's own number is skipped.
						if (!msisdnNumber.equalsIgnoreCase(selfMsisdn)) {
							// Existing friends go to mContactFriends and are not uploaded; only
							// the others enter mContactSimpleInfo.
							if (mExistFriends.contains(msisdnNumber)) {
								fdm.setIsFriend(1);
								mContactFriends.add(fdm);
							} else {
								fdm.setIsFriend(0);
								mContactSimpleInfo.add(fdm);
							}
						}
					}else{
						continue;
					}
				}
				cur.close();

				// Runs on the pool thread after the cursor is closed, so the upload follows the
				// full scan.
				matchContact();
			}
		});
	}

	/**
	 * Uses a Handler created in onCreate, so onChange runs on the main thread and only schedules
	 * the pool task.
	 */
	public class PersonObserver extends ContentObserver {

		public PersonObserver(Handler handler) {
			super(handler);
		}

		@Override
		public void onChange(boolean selfChange) {
			if (PropertiesDbAdapter.getInstance(SyncContactService.this)
					.getPropertyIntValue(
							"prop_get_and_match_contact_success", 0) == 1) {
				readAllContacts();
			}
		}

	}
}
