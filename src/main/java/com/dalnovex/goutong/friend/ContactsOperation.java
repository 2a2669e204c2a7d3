/*
 * Reads the device phone book through the contacts provider and feeds its numbers and addresses
 * into FriendsManager for friend matching and invites. readAllContacts runs as a GTThreadsPool
 * task. It normalizes each phone row and keeps the last 11 digits of those long enough. It drops
 * the active profile's own number and splits the rest into mContactSimpleInfo and mContactFriends
 * by membership in a given list. It then reports through ReadContactsCallback and saves both lists
 * with ContactsDbAdapter. getAllContact and getContactSize read the first list, so they belong
 * after onReadContactsSuccess.
 */
package com.dalnovex.goutong.friend;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.provider.ContactsContract;
import android.util.Log;

import com.dalnovex.goutong.cache.AccountListCache;
import com.dalnovex.goutong.dbadpter.ContactsDbAdapter;
import com.dalnovex.goutong.model.ContactModel;
import com.dalnovex.goutong.serveragent.AgentElements;
import com.dalnovex.goutong.utils.GTThreadsPool;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.Future;

public class ContactsOperation {
    private static final String TAG = ContactsOperation.class.getSimpleName();

    public interface ReadContactsCallback {
        void onReadContactsSuccess();

        void onReadContactsError(int errorCode);
    }

    private Context mContext;
    /**
     * Futures of every readAllContacts submission, kept so stopRead can cancel them; only stopRead
     * removes entries.
     */
    private ArrayList<Future<?>> mReadContactsTask;
    /**
     * Raw phone numbers appended by readMobileList and sent, together with mMailList, by the
     * no-argument inviteViaContacts. Nothing here empties it, so repeated reads accumulate.
     */
    private ArrayList<String> mMobileList;
    /**
     * Email addresses appended by readMailList and sent with mMobileList by inviteViaContacts().
     */
    private ArrayList<String> mMailList;
    private FriendsManager mFriendsManager;
    private GTThreadsPool mTaskPool;
    /**
     * Filled by readAllContacts on a pool thread and read by getAllContact and getContactSize; each
     * read clears these lists before filling them again, and reads run one at a time.
     */
    public ArrayList<ContactModel> mContactSimpleInfo;
    /**
     * Contacts whose normalized number appears in the frdEntry list given to readAllContacts,
     * flagged as friends. They are saved to the database with the other list but are not counted
     * by getContactSize or joined by getAllContact.
     */
    public ArrayList<ContactModel> mContactFriends;


    /**
     * Takes the shared GTThreadsPool and FriendsManager instances. The lists start empty, so
     * getContactSize returns 0 and getAllContact an empty string until a read finishes.
     */
    public ContactsOperation(Context context) {
        mContext = context;
        mTaskPool = GTThreadsPool.getInstanse();
        mReadContactsTask = new ArrayList<Future<?>>();
        mMobileList = new ArrayList<String>();
        mMailList = new ArrayList<String>();
        mContactSimpleInfo = new ArrayList<ContactModel>();
        mContactFriends = new ArrayList<ContactModel>();
        mFriendsManager = FriendsManager.getInstance(mContext);
    }

    /**
     * Builds ContactModel entries for one contact's phone numbers and appends them to
     * mContactSimpleInfo without clearing it. Unlike readAllContacts, it asks
     * FriendsManager.checkIsFriend for each number and keeps friends and non-friends in the same
     * list, told apart only by the isFriend flag.
     */
    private void readContactList(long id, String name) {

        // The long id is concatenated into the selection, so the query returns only that contact's
        // phone rows.
        Cursor phones = mContext.getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                        null,
                        ContactsContract.CommonDataKinds.Phone.CONTACT_ID + "=" + id,
                        null,
                        null);
        int phoneFieldID;

        if (phones == null) {
            Log.d(TAG, "Read mobile list error." + id);
        } else {
            // The fallback index 0 is never read, because an empty cursor makes the loop below
            // exit at once.
            if (phones.getCount() > 0) {
                phoneFieldID = phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER);
            } else {
                phoneFieldID = 0;
            }

            while (phones.moveToNext()) {
                // Strips spaces, dashes, parentheses and plus signs, so "+12 (345) 678-90123"
                // becomes "1234567890123".
                String phoneResult = phones.getString(phoneFieldID).replace(" ", "")
                                .replace("-", "").replace("(", "").replace(")", "")
                                .replace("+", "");

                // Here we just check the mobile
                if (phoneResult.length() >= 11) {
                    // Keeps the last 11 characters, dropping any prefix: the 13-digit example
                    // above becomes "34567890123".
                    phoneResult = phoneResult.substring(phoneResult.length() - 11);
                    ContactModel temp = new ContactModel();
                    temp.setContactId(id);
                    temp.setContactName(name);
                    temp.setMsisdn(phoneResult);
                    temp.setIsUser(0);
                    temp.setIsMatched(1);

                    // The signed-in user's own number is left out of the list.
                    if (!AccountListCache.getInstance(mContext.getApplicationContext())
                                    .getActiveProfile().getMsisdn()
                                    .equalsIgnoreCase(phoneResult)) {
                        // A null result from checkIsFriend means the number is not a friend.
                        if (mFriendsManager.checkIsFriend(phoneResult) == null) {
                            temp.setIsFriend(0);
                        } else {
                            temp.setIsFriend(1);
                        }

                        mContactSimpleInfo.add(temp);
                    }

                }
            }
            phones.close();
        }
    }

    /**
     * Appends the DATA column of every email row of one contact to mMailList. The id is passed as
     * a bound selection argument, and a null cursor is only logged.
     */
    private void readMailList(String id) {
        Cursor emails = mContext.getContentResolver().query(ContactsContract.CommonDataKinds.Email.CONTENT_URI,
                        null,
                        ContactsContract.CommonDataKinds.Email.CONTACT_ID + "=?",
                        new String[] {String.valueOf(id)},
                        null);
        int emailFieldID;

        if (emails == null) {
            Log.d(TAG, "Read mail list error." + id);

        } else {
            if (emails.getCount() > 0) {
                emailFieldID = emails.getColumnIndex(ContactsContract.CommonDataKinds.Email.DATA);
            } else {
                emailFieldID = 0;
            }

            while (emails.moveToNext()) {
                String emailResult = emails.getString(emailFieldID);
                mMailList.add(emailResult);
                Log.i(TAG, "email = " + emailResult);
            }
            emails.close();
        }

    }

    /**
     * Appends each phone number of one contact to mMobileList exactly as stored, without the
     * stripping and 11-digit cut used by readContactList.
     */
    private void readMobileList(String id) {
        Cursor phones = mContext.getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                        null,
                        ContactsContract.CommonDataKinds.Phone.CONTACT_ID + "=?",
                        new String[] {String.valueOf(id)},
                        null);
        int phoneFieldID;

        if (phones == null) {
            Log.d(TAG, "Read mobile list error." + id);
        } else {
            if (phones.getCount() > 0) {
                phoneFieldID = phones
                                .getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER);
            } else {
                phoneFieldID = 0;
            }

            while (phones.moveToNext()) {
                String phoneResult = phones.getString(phoneFieldID);

                mMobileList.add(phoneResult);

                Log.d("contactlist", "phoneNumber = " + phoneResult);
            }
            phones.close();
        }
    }


    /**
     * A null id is ignored; otherwise FriendsManager adds the single friend.
     */
    public void addSingelFriend(String frdUserIds){
        if(frdUserIds != null){
            Log.d(TAG, "addFriends  frdUserIds  " + frdUserIds);
            mFriendsManager.addSingleFriend(frdUserIds);
        }
    }

    /**
     * Joins mContactSimpleInfo as "msisdn,name" pairs ended by semicolons. Two entries build
     * "m1,Ann;m2,Bob;" in the loop, and the substring then drops the final semicolon to give
     * "m1,Ann;m2,Bob". An empty or null list returns the empty string.
     */
    public String getAllContact() throws UnsupportedEncodingException {
        String contactStr = "";
        if (mContactSimpleInfo != null && mContactSimpleInfo.size() != 0) {
            for (ContactModel contact : mContactSimpleInfo) {
                contactStr = contactStr + contact.getMsisdn() + "," + contact.getContactName() + ";";
            }
            Log.d("contactlist", "contactStr length=" + contactStr.length());
            contactStr = contactStr.substring(0, contactStr.length() - 1);
            Log.d("contactlist", "sub contactStr length=" + contactStr.length());
        }
        return contactStr;
    }

    /**
     * Counts only the non-friend contacts kept by the last read.
     */
    public int getContactSize() {
        return mContactSimpleInfo == null ? 0 : mContactSimpleInfo.size();
    }

    /**
     * Sends everything collected so far by readMailList and readMobileList to
     * FriendsManager.matchFriends in one call.
     */
    public void inviteViaContacts() {
        Log.d(TAG, "mobile size =  " + mMobileList.size() + "\n mail size = "
                        + mMailList.size());
        mFriendsManager.matchFriends(mMailList, mMobileList);
    }

    public void inviteViaContacts(ArrayList<String> mMailList2,
                    ArrayList<String> mobileList) {
        // If either list is null nothing is sent, whereas inviteViaEmail and inviteViaMobile pass
        // null for the list they don't use.
        if (mMailList2 != null && mobileList != null) {
            Log.d(TAG, "mail size =  " + mMailList2.size() + "\n phoneList size = "
                            + mobileList.size());
            mFriendsManager.matchFriends(mMailList2, mobileList);
        }
    }

    /**
     * Wraps one address in a list and matches it with no mobile list.
     */
    public void inviteViaEmail(String email) {
        ArrayList<String> mailList = new ArrayList<String>();
        mailList.add(email);
        mFriendsManager.matchFriends(mailList, null);
    }

    /**
     * Wraps one number in a list and matches it with no mail list.
     */
    public void inviteViaMobile(String mobile) {
        ArrayList<String> mobileList = new ArrayList<String>();
        mobileList.add(mobile);
        mFriendsManager.matchFriends(null, mobileList);
    }

    /**
     * Both new-invite methods ask FriendsManager to match a registered user and pass NOTFRIEND as
     * the status.
     */
    public void newInviteByMobileOrCocode(String mobileOrComCode) {
        mFriendsManager.matchRegisteredFriendsByMobileOrCocode(mobileOrComCode,
                        AgentElements.FriendStatus.NOTFRIEND);
    }

    public void newInviteViaMobile(String mobile) {
        mFriendsManager.matchRegisteredFriends(mobile,
                        AgentElements.FriendStatus.NOTFRIEND);
    }

    /**
     * Schedules the phone-book read and returns at once. frdEntry must be non-null and should hold
     * numbers in the 11-digit form produced below, since contains is tested against that form.
     */
    public void readAllContacts(final List<String> frdEntry,
                    final ReadContactsCallback callback) {
        // Without a callback nothing is scheduled, and the lists keep their previous contents.
        if (callback == null) {
            Log.e(TAG, "ReadContactsCallback can not be null.");
        } else {
            Future<?> f = mTaskPool.executeLocalTask(new Runnable() {

                @Override
                public void run() {
                    // Without this lock, two pool tasks could clear and fill the shared lists at
                    // the same moment and mix their entries.
                    synchronized (ContactsOperation.this) {
                    mContactSimpleInfo.clear();
                    mContactFriends.clear();

                    // The own number is fetched once per run and compared with every row. It has
                    // to be non-null, as equalsIgnoreCase is called on it.
                    String msisdn = AccountListCache.getInstance(mContext.getApplicationContext())
                                    .getActiveProfile().getMsisdn();
                    ContentResolver cr = mContext.getContentResolver();
                    new HashMap<Long, Integer>();

                    Cursor pCur = null;
                    try {
                        // Only the id, display name and number columns are fetched, ordered by
                        // sort_key_alt. A SecurityException leaves pCur null and leads to the
                        // error path.
                        pCur = cr.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                                    new String[] {ContactsContract.CommonDataKinds.Phone.CONTACT_ID,
                                                    ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
                                                    ContactsContract.CommonDataKinds.Phone.NUMBER,
                                                    ContactsContract.CommonDataKinds.Phone.NUMBER},
                                    null,
                                    null,
                                    "sort_key_alt");
                    } catch (SecurityException e) {
                        Log.e(TAG, "Read contacts failed: " + e);
                    }
                    // A phone book that can't be read, e.g. without the permission, is reported to
                    // the caller.
                    if (pCur == null) {
                        // 0 is the only error code this class reports, and the lists stay cleared.
                        callback.onReadContactsError(0);
                        return;
                    }

                    // Each contact with several phone numbers adds one entry per number that
                    // qualifies.
                    while (pCur.moveToNext()) {
                        Long contactId = pCur.getLong(pCur
                                        .getColumnIndex(ContactsContract.CommonDataKinds.Phone.CONTACT_ID));

                        String name = pCur
                                        .getString(pCur
                                        .getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME));

                        String phoneResult = pCur
                                        .getString(pCur
                                        .getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));

                        String phoneNumber = pCur
                                        .getString(pCur
                                        .getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));


                        // Same stripping as readContactList. Rows with fewer than 11 characters
                        // left afterwards add nothing.
                        phoneResult = phoneResult.replace(" ", "")
                                        .replace("-", "").replace("(", "")
                                        .replace(")", "").replace("+", "");

                        // Here we just check the mobile
                        if (phoneResult.length() >= 11) {
                            phoneResult = phoneResult.substring(phoneResult.length() - 11);

                            ContactModel temp = new ContactModel();
                            temp.setContactId(contactId);
                            temp.setContactName(name);
                            temp.setMsisdn(phoneResult);
                            temp.setIsUser(0);
                            temp.setIsMatched(1);


                            Log.d("nullnull", "PhoneNumber length=" + phoneResult.length());

                            if (!msisdn.equalsIgnoreCase(phoneResult)) {
                               // Numbers found in frdEntry go to mContactFriends flagged 1; all
                               // others go to mContactSimpleInfo flagged 0.
                               if (!frdEntry.contains(phoneResult)) {
                                    temp.setIsFriend(0);
                                    mContactSimpleInfo.add(temp);
                                } else {
                                    temp.setIsFriend(1);
                                    mContactFriends.add(temp);
                                }
                            }
                        }
                    }
                    pCur.close();

                    // Success is reported on the pool thread before the database insert. The
                    // callback can read the lists at once, but any view update has to be posted to
                    // the main thread.
                    callback.onReadContactsSuccess();

                    Log.d("nullnull", "start insert contacts");
                    // Both lists are written while the lock is still held, so a following read
                    // cannot clear them mid-insert.
                    ContactsDbAdapter.getInstance(mContext).insertContacts(mContactSimpleInfo);
                    Log.d("nullnull", "end insert contacts");
                    ContactsDbAdapter.getInstance(mContext).insertContacts(mContactFriends);
                    }

                }
            });
            mReadContactsTask.add(f);
        }

    }

    /**
     * Listener registration and removal pass straight through to FriendsManager.
     */
    public void registerAddListener(FriendsManager.OnFriendsAddedListener listener) {
        mFriendsManager.addAddedFriendsListener(listener);
    }

    public void registerMatchListener(FriendsManager.OnFriendsMatchedListener listener) {
        mFriendsManager.addMatchFriendsListener(listener);
    }

    /**
     * Cancels every read task recorded by readAllContacts through the pool. It then empties the
     * record, so the same futures are not cancelled again.
     */
    public void stopRead() {
        mTaskPool.cancel(mReadContactsTask);
        mReadContactsTask.clear();
    }

    public void unregisterAddListener(FriendsManager.OnFriendsAddedListener listener) {
        mFriendsManager.removeAddedFriendsListener(listener);
    }

    public void unregisterMatchListener(FriendsManager.OnFriendsMatchedListener listener) {
        mFriendsManager.removeMatchFriendsListener(listener);
    }

}
