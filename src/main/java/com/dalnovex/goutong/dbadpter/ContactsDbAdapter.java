/*
 * Stores the contact list in a local table through the app's ContentResolver and matches rows by
 * phone number (msisdn). updateOrInsertContacts reads every stored msisdn through the callback
 * form of getAllContacts. createInsertOrUpdateOperations then splits the new list into updates of
 * the three user and friend flags and full inserts, and the batch is applied in one applyBatch
 * call. The read methods turn cursor rows into ContactModel objects through convertToContact, and
 * they close their own cursors. The callback variant leaves that to the callback. A single shared
 * instance is used, and each getInstance call replaces its resolver.
 */
package com.dalnovex.goutong.dbadpter;

import android.content.ContentProviderOperation;
import android.content.ContentValues;
import android.content.Context;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.net.Uri;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Log;

import com.dalnovex.goutong.db.DBTableContacts;
import com.dalnovex.goutong.model.ContactModel;

import java.util.ArrayList;
import java.util.List;

public class ContactsDbAdapter extends BaseDbAdapter {
    private static final String TAG = "ContactsDbAdapter";
    /**
     * Shared instance behind the private constructor, created on the first getInstance call.
     */
    private static ContactsDbAdapter sInstance = null;

    private ContactsDbAdapter(){};
    
    /**
     * Reads only the row the cursor is currently on and does not move or close it. The casts
     * depend on mDataAdapter returning Long and Integer objects for the DT_LONG and DT_INT types.
     */
    private ContactModel convertToContact(Cursor cursor) {
        ContactModel result =  new ContactModel();
        result.setContactId((Long)mDataAdapter.getValueFromCursor(cursor, "contact_id", BaseDbAdapter.DataAdapter.DataType.DT_LONG));
        result.setContactName((String)mDataAdapter.getValueFromCursor(cursor, "contact_name", BaseDbAdapter.DataAdapter.DataType.DT_STRING));
        result.setContactName((String)mDataAdapter.getValueFromCursor(cursor, "contact_name", BaseDbAdapter.DataAdapter.DataType.DT_STRING));
        result.setMsisdn((String)mDataAdapter.getValueFromCursor(cursor, "msisdn", BaseDbAdapter.DataAdapter.DataType.DT_STRING));
        result.setIsUser((Integer)mDataAdapter.getValueFromCursor(cursor, "is_user", BaseDbAdapter.DataAdapter.DataType.DT_INT));
        result.setIsMatched((Integer)mDataAdapter.getValueFromCursor(cursor, "is_matched", BaseDbAdapter.DataAdapter.DataType.DT_INT));
        result.setIsFriend((Integer)mDataAdapter.getValueFromCursor(cursor, "is_friend", BaseDbAdapter.DataAdapter.DataType.DT_INT));
        
        return result;
    }
    
    /**
     * Starts with the current row, so the caller must have moved the cursor to a valid row first.
     * It then converts every row up to the end of the cursor.
     */
    private List<ContactModel> convertToContactList(Cursor cursor) {
        List<ContactModel> result = new ArrayList<ContactModel>();
        do {
            result.add(convertToContact(cursor));
        } while (cursor.moveToNext());

        return result;
    }

    /**
     * Values for updating an existing contact. Only the three flags are written, so contact_id,
     * name and msisdn keep their stored values.
     */
    private ContentValues convertToUpdateValues(ContactModel contact) {
        ContentValues result = null;

        if (contact != null) {
            result = new ContentValues();
            result.put("is_user", contact.getIsUser());
            // "is_matched" is set to 1 whatever the model holds, so any contact updated this way
            // is marked matched.
            result.put("is_matched", 1);
            result.put("is_friend", contact.getIsFriend());            
        }
        
        return result;
    }

    /**
     * Full row values for an insert, including "contact_name_key", which is derived from the name
     * by getPinyin.
     */
    private ContentValues convertToValues(ContactModel contact) {
        ContentValues result = null;

        if (contact != null) {
            result = new ContentValues();
            long id = contact.getContactId();
            String name = contact.getContactName();
            
            result.put("contact_id", id);
            result.put("contact_name", name);
            mDataAdapter.putStringToValues(result, "contact_name_key", getPinyin(name));
            mDataAdapter.putStringToValues(result, "msisdn", contact.getMsisdn());
            result.put("is_user", contact.getIsUser());
            result.put("is_matched", contact.getIsMatched());
            result.put("is_friend", contact.getIsFriend());
        }

        return result;
    }
    
    /**
     * Writes the same columns with the same values as convertToValues.
     */
    private ContentValues convertUpdateToValues(ContactModel contact) {
        ContentValues result = null;

        if (contact != null) {
            result = new ContentValues();
            long id = contact.getContactId();
            String name = contact.getContactName();
            
            result.put("contact_id", id);
            result.put("contact_name", name);
            mDataAdapter.putStringToValues(result, "contact_name_key", getPinyin(name));
            mDataAdapter.putStringToValues(result, "msisdn", contact.getMsisdn());
            result.put("is_user", contact.getIsUser());
            result.put("is_matched", contact.getIsMatched());
            result.put("is_friend", contact.getIsFriend());
        }

        return result;
    }

    //Builds one delete operation per msisdn
    private List<ContentProviderOperation> createDeleteOperations(List<String> currentMsisdns) {
        // A null list gives null. Each number becomes a delete on the path "msisdn/<number>",
        // appended without encoding.
        List<ContentProviderOperation> operations = null;
        
        if (currentMsisdns != null) {
            operations = new ArrayList<ContentProviderOperation>();
            
            for (String msisdn : currentMsisdns) {
                ContentProviderOperation operation = ContentProviderOperation.newDelete(
                                                        Uri.withAppendedPath(DBTableContacts.URI_TABLE_CONTACTS, "msisdn/" + msisdn)).build();
                operations.add(operation);
            }
        }
        
        return operations;
    }
    
    /**
     * For example, stored ["100","200"] and new contacts "100", "300" and "" give an update for
     * 100 and an insert for 300, and the empty number is skipped. Row 200 is left in the table,
     * because no deletes are generated. existingMsisdns is changed in place.
     */
    private List<ContentProviderOperation> createInsertOrUpdateOperations(List<String> existingMsisdns, List<ContactModel> newContacts) {
        List<ContentProviderOperation> operations = null;
        if (newContacts != null) {
            operations = new ArrayList<ContentProviderOperation>();

            Uri insertUri = DBTableContacts.URI_TABLE_CONTACTS;             
            for (ContactModel contact : newContacts) {
                String contactMsisdn = contact.getMsisdn();
                if (TextUtils.isEmpty(contactMsisdn)) {
                    // Skip for empty phone number
                    continue;
                }
                
                ContentProviderOperation operation = null;
                // A null existingMsisdns list turns every contact that has a number into an
                // insert.
                if (existingMsisdns != null && existingMsisdns.contains(contactMsisdn)) {
                    ContentValues values = convertToUpdateValues(contact);
                    if (values != null) {
                        operation = ContentProviderOperation.newUpdate(Uri.withAppendedPath(DBTableContacts.URI_TABLE_CONTACTS, "msisdn/" + contactMsisdn)).withValues(values).build();
                        // The matched number is removed, so a second contact with the same msisdn
                        // finds no match and becomes an insert.
                        existingMsisdns.remove(contactMsisdn);
                    }
                }
                else {
                    ContentValues values = convertToValues(contact);
                    if (values != null) {
                        operation = ContentProviderOperation.newInsert(insertUri).withValues(values).build();
                    }
                }
                
                operations.add(operation);
            }
        }
        
        return operations;
    }

    /**
     * Synchronized, so concurrent first calls still create only one instance. Each call stores the
     * application context's resolver on the shared instance.
     */
    public static synchronized ContactsDbAdapter getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new ContactsDbAdapter();
        }

        sInstance.mResolver = context.getApplicationContext().getContentResolver();
        return sInstance;
    }

    /**
     * Same token joining as used for the city services. For example, tokens (type 2, target "x",
     * source "y") and (type 1, source "z") give "x y z". The result fills "contact_name_key".
     */
    private String getPinyin(String string) {
        ArrayList<HanziToPinyin.Token> pinyin = HanziToPinyin.getInstance().get(string);
        StringBuffer sb = new StringBuffer();
        for (HanziToPinyin.Token token : pinyin) {
            if (2 == token.type) {
                if (sb.length() > 0) {
                    sb.append(' ');
                }
                sb.append(token.target);
                sb.append(' ');
                sb.append(token.source);
            } else {
                if (sb.length() > 0) {
                    sb.append(' ');
                }
                sb.append(token.source);
            }
        }   
        return sb.toString();
    }

    public List<ContactModel> getAllContacts() {
        // Queries the "list" path of the contacts table through defaultQuery.
        Cursor c = defaultQuery(Uri.withAppendedPath(DBTableContacts.URI_TABLE_CONTACTS, "list"));
        // Returns null rather than an empty list when there are no rows. The cursor is closed before returning.
        List<ContactModel> result = c != null && c.moveToFirst() ?  convertToContactList(c) : null;
        if (c != null) {
            c.close();
        }
        return result;
    }

    /**
     * Returns false only when callback is null, in which case no query is run. Otherwise the
     * cursor, possibly null, goes to the callback on this thread, and the callback must close it.
     */
    public boolean getAllContacts(final DatabaseCallback.CursorQueryerCallBack callback) {
        boolean result = false;

        if (callback != null) {
            Cursor c = defaultQuery(Uri.withAppendedPath(DBTableContacts.URI_TABLE_CONTACTS, "list"));
            callback.onQueryComplete(c);
            result = true;
        }

        return result;
    }
    
    /**
     * Asks the provider for max(contact_id) as a single column. Returns 0 when there is no cursor
     * or no row.
     */
    public long getMaxContactId() {
        Uri uri = Uri.withAppendedPath(DBTableContacts.URI_TABLE_CONTACTS, "maxid");
        String[] projection = new String[] { "max(contact_id)"};
        Cursor c = mResolver.query(uri, projection, null, null, null);
        long result = (c != null && c.moveToFirst()) ? c.getLong(0) : 0;
        if (c != null) {
            c.close();
        }
        return result;
    }

    /**
     * msisdn must not be null, because isEmpty is called on it directly. An empty number returns
     * null without a query. When rows are found, only the first one is converted.
     */
    public ContactModel getSingleContact(String msisdn) {
        ContactModel result = null;

        if (!msisdn.isEmpty()) {
            Uri uri = Uri.withAppendedPath(DBTableContacts.URI_TABLE_CONTACTS, "localmsisdn/" + msisdn);
            Cursor c = defaultQuery(uri);
            if (c != null && c.moveToFirst()) {
                result = convertToContact(c);
            }
            if (c != null) {
                c.close();
            }
        }

        return result;
    }
    
    /**
     * Inserts every non-null contact without checking for existing rows. Null contacts get no
     * operation, because convertToValues returns null for them. A null or empty list returns 0.
     */
    public int insertContacts(List<ContactModel> cangtcs) {
        int result = 0;
        if ((cangtcs != null) && (cangtcs.size() != 0)) {
            Uri insertUri = DBTableContacts.URI_TABLE_CONTACTS;
            ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();
            int count = 0;
            for (ContactModel cangtc : cangtcs) {
                ContentValues values = convertToValues(cangtc);
                if (values != null) {
                    operations.add(ContentProviderOperation.newInsert(insertUri).withValues(values).build());
                    count++;
                }
            }

            try {
                mResolver.applyBatch("com.dalnovex.goutong.database", operations);
                // The count is only set after applyBatch returns, so any failure returns 0 rather
                // than a partial count.
                result = count;
            } catch (RemoteException e) {
                Log.w(TAG, "Insert friends into database failed: " + e);
            } catch (OperationApplicationException e) {
                Log.w(TAG, "Insert friends into database failed: " + e);
            }
        }
        
        return result;
    }
    

    /**
     * msisdn must not be null, because isEmpty is called on it directly. An empty number returns
     * false.
     */
    public boolean isLocalContact(String msisdn) {
        boolean result = false;

        if (!msisdn.isEmpty()) {
            Uri uri = Uri.withAppendedPath(DBTableContacts.URI_TABLE_CONTACTS, "localmsisdn/" + msisdn);
            Cursor c = defaultQuery(uri);
            
            // Any row at all for this number counts as local. The cursor is closed after counting.
            if (c!= null && c.getCount() != 0) {
                result = true;
            }
            if (c != null) {
                c.close();
            }
        }

        return result;
    }
    
    /**
     * Updates only the three flag columns of rows whose msisdn matches the model's number. A null
     * model only logs a warning, and batch failures are only logged.
     */
    public void updateContact(ContactModel cangtc) {
        if (cangtc != null) {
            ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();
            ContentValues values = convertToUpdateValues(cangtc);
            
            if (values==null) {
                return;
            }
    		// The number is appended to "msisdn/" as given, so a null msisdn yields the path
    		// "msisdn/null".
    		ContentProviderOperation operation = ContentProviderOperation.newUpdate(Uri.withAppendedPath(DBTableContacts.URI_TABLE_CONTACTS,  "msisdn/"+cangtc.getMsisdn())).withValues(values).build();
    		operations.add(operation);    		
    		try {
               mResolver.applyBatch("com.dalnovex.goutong.database", operations);
            } catch (RemoteException e) {
                Log.w(TAG, "Refresh friend's information failed: " + e);
            } catch (OperationApplicationException e) {
                Log.w(TAG, "Refresh friend's information failed: " + e);
            }
        }
        else {
            Log.w(TAG, "No contact's information need to be update.");
        }
    }
    
    /**
     * A null or empty list logs a warning and returns. Otherwise the stored numbers are read, and
     * the insert and update batch is built and applied before this method returns, because
     * getAllContacts calls the callback on this thread.
     */
    public void updateOrInsertContacts(final List<ContactModel> contacts) {
        if (contacts == null || contacts.isEmpty()) {
            Log.w(TAG, "No contact's information need to be update.");
            return;
        }
        
        this.getAllContacts(new DatabaseCallback.CursorQueryerCallBack() {            
            @Override
            public void onQueryComplete(Cursor cursor) {
                List<String> msisdns = new ArrayList<String>();
                if (cursor != null) {
                    if (cursor.moveToFirst()) {
                        do {
                            msisdns.add(cursor.getString(cursor.getColumnIndex("msisdn")));
                        } while (cursor.moveToNext());
                    }
                    cursor.close();
                }
                
                // The cast holds because createInsertOrUpdateOperations creates an ArrayList, and
                // contacts is not null here. Failures from applyBatch are logged and not passed
                // back to the caller.
                ArrayList<ContentProviderOperation> operations = (ArrayList<ContentProviderOperation>) createInsertOrUpdateOperations(msisdns, contacts);
                try {
                    mResolver.applyBatch("com.dalnovex.goutong.database", operations);
                } catch (RemoteException e) {
                    Log.w(TAG, "Refresh friend's information failed: " + e);
                } catch (OperationApplicationException e) {
                    Log.w(TAG, "Refresh friend's information failed: " + e);
                }
            }
        });
    }
}
