/*
 * Stores and reads user profiles through a content provider at the profile table URI, mapping each
 * row to a ProfileModel and back. A single process-wide instance holds the ContentResolver.
 * getInstance replaces it on each call that passes a non-null context. Until a resolver has been
 * set, reads return null and writes return 0 or do nothing. Reads go through parseToModel and
 * writes through setValues, so both must agree on column names. insertOrUpdateProfile is the save
 * path: it clears every active flag, writes the given profile as active, and mirrors it into
 * AccountListCache.
 */
package com.dalnovex.goutong.dbadpter;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import com.dalnovex.goutong.cache.AccountListCache;
import com.dalnovex.goutong.db.DBTableProfile;
import com.dalnovex.goutong.model.ProfileModel;

import java.util.ArrayList;
import java.util.List;

public class ProfileDbAdapter {

    private static final String TAG = "ProfileDbAdapter";
    private static ProfileDbAdapter sInstance;
    private ContentResolver mContentResolver;
    private Uri mProfilesUri;

    private ProfileDbAdapter() {
        this.mProfilesUri = DBTableProfile.URI_PROFILE;
    }

    /**
     * The instance is created lazily under the class lock. A null context only logs, so the
     * resolver set by an earlier call stays in use; on the very first call it stays null.
     */
    public static synchronized ProfileDbAdapter getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new ProfileDbAdapter();
        }
        if (context != null) {
            sInstance.mContentResolver = context.getApplicationContext().getContentResolver();
        } else {
            Log.e(TAG, "profile db adapter context is null.");
        }
        return sInstance;
    }

    /**
     * Returns the first row whose user_id matches, or null when nothing matches, no resolver is
     * set, or the query throws (the exception is logged). insertOrUpdateProfile uses this lookup
     * to choose between update and insert.
     */
    private ProfileModel getProfileByUserId(String userId) {
        ProfileModel model = null;
        String selection = "user_id =? ";
        String[] selectionArgs = new String[]{
                userId
        };
        if (mContentResolver != null) {
            Cursor cursor = null;
            try {
                cursor = mContentResolver.query(mProfilesUri, null, selection, selectionArgs, null);
                if ((cursor != null) && (cursor.moveToFirst())) {
                    model = parseToModel(cursor);
                }
            } catch (Exception e) {
                Log.e(TAG, "An error occured while executing method getProfileByUserId: ", e);
            } finally {
                // Closing in finally releases the cursor even when parseToModel throws partway
                // through a row.
                if ((cursor != null) && (!cursor.isClosed())) {
                    cursor.close();
                }
            }
        }
        return model;
    }

    /**
     * The model must be non-null. The row values come from setValues, so is_active is written from
     * the model's current flag.
     */
    private void insertProfile(ProfileModel model) {
        if (model == null) {
            throw new IllegalArgumentException("Method insertProfile: ProfileModel is null");
        }
        if (mContentResolver != null) {
            mContentResolver.insert(mProfilesUri, setValues(model));
        }
    }

    /**
     * Reads only the cursor's current row, so callers must position it first, with moveToFirst or
     * the loop in queryProfileList. The columns is_active, has_contacts and has_service become
     * true only for the value 1; 0 or any other number gives false.
     */
    private ProfileModel parseToModel(Cursor cursor) {
        ProfileModel model;
        if (cursor == null) {
            Log.w(TAG, "Method parseToModel: Cursor is null");
            model = null;
        } else {
            String userId = cursor.getString(cursor.getColumnIndex("user_id"));
            model = new ProfileModel(userId);

            model.setCommunicationId(cursor.getString(cursor.getColumnIndex("communication_id")));
            model.setCountry(cursor.getString(cursor.getColumnIndex("country")));
            model.setLocalPhotoPath(cursor.getString(cursor.getColumnIndex("local_photo_path")));
            model.setServerPhotoPath(cursor.getString(cursor.getColumnIndex("server_photo_path")));
            model.setGender(cursor.getInt(cursor.getColumnIndex("gender")));
            model.setMsisdn(cursor.getString(cursor.getColumnIndex("msisdn")));
            model.setNickName(cursor.getString(cursor.getColumnIndex("nick_name")));
            model.setToken(cursor.getString(cursor.getColumnIndex("token")));
            model.setIsActive(cursor.getInt(cursor.getColumnIndex("is_active")) == 1);
            model.setUserStatus(cursor.getString(cursor.getColumnIndex("user_status")));
            model.setUserType(cursor.getInt(cursor.getColumnIndex("user_type")));
            model.setHasContacts(cursor.getInt(cursor.getColumnIndex("has_contacts")) == 1);
            model.setHasService(cursor.getInt(cursor.getColumnIndex("has_service")) == 1);
            model.setPoints(cursor.getInt(cursor.getColumnIndex("points")));
            model.setUserLike(cursor.getString(cursor.getColumnIndex("user_like")));
        }
        return model;
    }

    /**
     * The update passes no selection, so it sets is_active to 0 on every row. It returns the count
     * the provider reports, or 0 when no resolver is set.
     */
    private int setAllProfileNoActive() {
        ContentValues values = new ContentValues();
        values.put("is_active", 0);
        return (mContentResolver != null ? mContentResolver.update(mProfilesUri, values, null, null) : 0);
    }

    /**
     * Builds the full column set for both insert and update. Gender is stored as the enum's
     * ordinal and user_status as its toString text. A null model yields null values.
     */
    private ContentValues setValues(ProfileModel model) {
        ContentValues contentValues;
        if (model == null) {
            Log.w(TAG, "Method setValues: ProfileModel is null");
            contentValues = null;
        } else {
            contentValues = new ContentValues();
            contentValues.put("country", model.getCountry());
            contentValues.put("gender", model.getGender().ordinal());
            contentValues.put("msisdn", model.getMsisdn());
            contentValues.put("nick_name", model.getNickName());
            contentValues.put("user_id", model.getSysUserId());
            contentValues.put("communication_id", model.getCommunicationId());
            contentValues.put("token", model.getToken());
            contentValues.put("local_photo_path", model.getLocalPhotoPath());
            contentValues.put("server_photo_path", model.getServerPhotoPath());
            contentValues.put("is_active", model.isActive() ? 1 : 0);
            contentValues.put("user_status", model.getUserStatus().toString());

            contentValues.put("user_type", model.getUserType());
            contentValues.put("has_contacts", model.getHasContacts());
            contentValues.put("has_service", model.getHasService());
            contentValues.put("points", model.getPoints());
            contentValues.put("user_like", model.getUserLike());
        }
        return contentValues;
    }

    /**
     * Overwrites every column of the rows whose user_id equals the model's id and returns how many
     * were updated. It returns 0 when no resolver is set.
     */
    private int updateProfile(ProfileModel model) {
        int n = 0;
        if (model == null) {
            throw new IllegalArgumentException("Method updateProfile:ProfileModel is null");
        } else {
            String selection = "user_id =? ";
            String[] selectionArgs = new String[]{
                    model.getSysUserId()
            };
            if (mContentResolver != null) {
                n = mContentResolver.update(mProfilesUri, setValues(model), selection, selectionArgs);
            }
        }
        return n;
    }

    /**
     * Returns the number of rows the provider reports deleted for this user id, or 0 when no
     * resolver is set.
     */
    public int deleteProfile(String userId) {
        String selection = "user_id =? ";
        String[] selectionArgs = new String[]{
                userId
        };
        return (mContentResolver != null ? mContentResolver.delete(mProfilesUri, selection, selectionArgs) : 0);
    }

    public ProfileModel getActiveProfile() {
        ProfileModel model = null;
        if (mContentResolver != null) {
            Cursor cursor = null;
            try {
                // No selection is passed; which row the path segment active returns is left to the
                // provider's handling of that URI. Only the first row is parsed.
                Uri uri = Uri.withAppendedPath(mProfilesUri, "active");
                cursor = mContentResolver.query(uri, null, null, null, null);
                if ((cursor != null) && (cursor.moveToFirst())) {
                    model = parseToModel(cursor);
                }
            } catch (Exception e) {
                Log.e(TAG, "An error occurred whild" + "executing method getActiveProfile", e);
            } finally {
                if ((cursor != null) && (!cursor.isClosed())) {
                    cursor.close();
                }
            }
        }
        return model;
    }

    /**
     * If several rows share the number, only the first one returned is used. The result is null on
     * no match, no resolver, or a logged exception.
     */
    public ProfileModel getProfileByPhoneNumber(String phone) {
        ProfileModel model = null;
        String selection = "msisdn =? ";
        String[] selectionArgs = new String[]{
                phone
        };
        if (mContentResolver != null) {
            Cursor cursor = null;
            try {
                cursor = mContentResolver.query(mProfilesUri, null, selection, selectionArgs, null);
                if ((cursor != null) && (cursor.moveToFirst())) {
                    model = parseToModel(cursor);
                }
            } catch (Exception e) {
                Log.e(TAG, "An error occured while executing method getProfileByPhoneNumber: ", e);
            } finally {
                if ((cursor != null) && (!cursor.isClosed())) {
                    cursor.close();
                }
            }
        }
        return model;
    }

    public void insertOrUpdateProfile(Context context, ProfileModel model) {
        if (model == null) {
            throw new IllegalArgumentException("Method insertOrUpdateProfile: ProfileModel is null");
        }
        // The order matters: all flags are cleared first, then the model is flagged active before
        // the write. Once the write succeeds, this profile is the row with is_active 1. Clearing
        // after the write would reset the new row too.
        setAllProfileNoActive();
        model.setIsActive(true);
        // The existence check and the write are separate provider calls, so the choice rests on
        // the table's state at the moment of the check.
        if (getProfileByUserId(model.getSysUserId()) != null) {
            Log.d("xb619", "MainActivity getProfileInfoCW0137 UpdateProfile, userlike=" + model.getUserLike() + ",havecontact=" + model.getHasContacts());
            updateProfile(model);
        } else {
            Log.d("xb619", "MainActivity getProfileInfoCW0137 insertProfile, userlike=" + model.getUserLike() + ",havecontact=" + model.getHasContacts());
            insertProfile(model);
        }
        Log.d("bxxx", "insertOrUpdateProfile model=" + model.isActive());
        // The cache receives the same model object, already flagged active. This happens whether
        // or not a resolver was set for the write.
        AccountListCache.getInstance(context).putProfile(model);
    }

    /**
     * Returns null, not an empty list, when the table has no rows, no resolver is set, or the
     * query throws before the list is created. The list is assigned before the loop, so an
     * exception inside the loop still returns the rows parsed so far.
     */
    public List<ProfileModel> queryProfileList() {
        List<ProfileModel> profileModelList = null;
        if (mContentResolver != null) {
            Cursor cursor = null;
            try {
                cursor = mContentResolver.query(mProfilesUri, null, null, null, null);
                if ((cursor != null) && (cursor.moveToFirst())) {
                    profileModelList = new ArrayList<>();
                    while (!cursor.isAfterLast()) {
                        profileModelList.add(parseToModel(cursor));
                        cursor.moveToNext();
                    }
                }
            } catch (Exception e) {
                Log.e(TAG, "An error occured while executing queryProfileList", e);
            } finally {
                if ((cursor != null) && (!cursor.isClosed())) {
                    cursor.close();
                }
            }
        }
        return profileModelList;
    }


    /**
     * Throws for a null or empty id. Returns true only when the provider reports at least one
     * updated row. No match or an unset resolver gives false.
     */
    public boolean setUserActiveStatus(String userId, boolean isActive) {
        boolean result = true;
        if (TextUtils.isEmpty(userId)) {
            throw new IllegalArgumentException("No user status will be updated.");
        }
        String selection = "user_id =? ";
        String[] selectionArgs = new String[]{
                userId
        };
        ContentValues values = new ContentValues();
        values.put("is_active", isActive ? 1 : 0);

        int count = 0;
        if (mContentResolver != null) {
            count = mContentResolver.update(mProfilesUri, values, selection, selectionArgs);
        }

        if (count <= 0) {
            result = false;
        }
        return result;
    }

}
