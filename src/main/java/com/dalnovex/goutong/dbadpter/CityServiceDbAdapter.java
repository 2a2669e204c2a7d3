/*
 * Keeps the locally stored city service list in step with a freshly fetched one, and runs the
 * lookups against that table through the app's ContentResolver. insertCityServices reads the _id
 * of every row the city-code query returns, and UpdateOperations matches those ids against the new
 * items. It turns them into one batch of inserts, updates and deletes, which goes to applyBatch in
 * a single call. Row values come from the two cover*ModelToValue methods, and both fill
 * "sortindex" from getPinyin of the name. The query methods hand their cursor straight to a
 * callback on the calling thread. A single shared instance is used, and each getInstance call
 * replaces its resolver.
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

import com.dalnovex.goutong.db.DBTableCityService;
import com.dalnovex.goutong.model.CityServiceItem;
import com.dalnovex.goutong.utils.LogUtil;

import java.util.ArrayList;
import java.util.List;

public class CityServiceDbAdapter extends BaseDbAdapter {
    private static final String TAG = "CityServiceDbAdapter";
    /**
     * Shared instance created on the first getInstance call and reused after that.
     */
    private static CityServiceDbAdapter sInstance = null;
    
    /**
     * Builds the sync batch by comparing each item's id, as a decimal string, with existingIds.
     * For example, existing ["3","5"] and items with ids 3 and 7 give an update for 3 and an
     * insert for 7, then a delete for 5. existingIds is changed in place, so it must be a mutable
     * list. Returns null when items is null.
     */
    private List<ContentProviderOperation> UpdateOperations(List<String> existingIds, List<CityServiceItem> items) {
        List<ContentProviderOperation> operations = null;
        if (items != null) {
            operations = new ArrayList<ContentProviderOperation>();

            Uri insertUri = Uri.withAppendedPath(DBTableCityService.URI_TABLE_SERVICE, "INSERT_CITYSERVICES"); 
            for (CityServiceItem item : items) {
                // Null items and items whose id is zero or negative get no operation of any kind.
                if(  ( item != null)&&(item.getId()> 0 ) ){
                    String serviceId = String.valueOf(item.getId());
                    ContentProviderOperation operation = null;
                    // A null existingIds list makes every valid item an insert.
                    if ((existingIds == null)||(!existingIds.contains(serviceId))) {
                        ContentValues values = coverModelToValue(item);
                        operation = ContentProviderOperation.newInsert(insertUri).withValues(values).build();
                    }
                    else {
                        // The update values leave out "_id", so an update never rewrites the row's
                        // key.
                        ContentValues values = coverUpdateModelToValue(item);
                        operation = ContentProviderOperation.newUpdate(Uri.withAppendedPath(DBTableCityService.URI_TABLE_SERVICE,"update_id/" + serviceId)).withValues(values).build();
                        // Removing the matched id leaves only the stale ids for the delete loop
                        // that follows. It also means a second item with the same id finds no
                        // match and becomes an insert.
                        existingIds.remove(serviceId);
                    } 
                    operations.add(operation);
                }
            }
            //剩下的ID是本地有而新列表中没有的城市服务，删除它们
            if (existingIds.size() > 0) {
                // The delete operations go after all inserts and updates in the batch.
                for (String cityServiceId : existingIds) {
                    ContentProviderOperation operation =  ContentProviderOperation.newDelete(Uri.withAppendedPath(DBTableCityService.URI_TABLE_SERVICE,"delete_id/" + cityServiceId)).build();
                    operations.add(operation);
                }
            }
        }

        return operations;
    }

    /**
     * Maps every model field to its column, including "_id", for use in an insert. Returns null
     * for a null model.
     */
    public ContentValues coverModelToValue(CityServiceItem citycontacts)
    {
        ContentValues constentvalues = null;
        if (citycontacts != null) {
            constentvalues = new ContentValues();
                constentvalues.put("_id",citycontacts.getId());
                constentvalues.put("name",citycontacts.getName());
                constentvalues.put("customerNumber" ,citycontacts.getCustomerNumber());
                constentvalues.put("createTime" , citycontacts.getCreateTime());
                constentvalues.put("sortNumber" ,citycontacts.getSortNumber());
                constentvalues.put("clickPoints" , citycontacts.getClickPoints());
                constentvalues.put("homepage", citycontacts.getHomePage());
                constentvalues.put("city_code" ,citycontacts.getCity_code());
                constentvalues.put("hometype",citycontacts.getHomeType());
                constentvalues.put("imageUrl" ,citycontacts.getImageUrl());
                constentvalues.put("desc" , citycontacts.getDescs());
                constentvalues.put("provider" , citycontacts.getProvider());
                // "sortindex" is not a model field. It is built from the name by getPinyin, so it
                // changes whenever the name changes.
                constentvalues.put( "sortindex" , getPinyin(citycontacts.getName()));
                constentvalues.put("osPackage", citycontacts.getOsPackage());
        }
        return constentvalues;
    }
    /**
     * Moves the cursor to position and reads one row by column name. Returns null when
     * moveToPosition fails, for example when the position is past the last row. The cursor is left
     * at that position and is not closed.
     */
    public static CityServiceItem getCityContactsItem(Cursor cursor, int position) {
         CityServiceItem citycontacts = null; 
        if (cursor.moveToPosition(position)) {
            citycontacts = new  CityServiceItem();
            citycontacts.setId(cursor.getInt(cursor.getColumnIndex("_id")));
            citycontacts.setName(cursor.getString(cursor.getColumnIndex("name")));
            citycontacts.setCustomerNumber(cursor.getString(cursor.getColumnIndex("customerNumber")));
            citycontacts.setCreateTime(cursor.getLong(cursor.getColumnIndex("createTime"))); 
            citycontacts.setSortNumber(cursor.getInt(cursor.getColumnIndex("sortNumber")));
            citycontacts.setClickPoints(cursor.getInt(cursor.getColumnIndex("clickPoints")));
            citycontacts.setHomePage(cursor.getString(cursor.getColumnIndex("homepage")));
            citycontacts.setCity_code(cursor.getInt(cursor.getColumnIndex("city_code")));
            citycontacts.setHomeType(cursor.getInt(cursor.getColumnIndex("hometype")));
            citycontacts.setImageUrl(cursor.getString(cursor.getColumnIndex("imageUrl")));
            citycontacts.setDescs(cursor.getString(cursor.getColumnIndex("desc")));
            citycontacts.setProvider(cursor.getString(cursor.getColumnIndex("provider")));
            citycontacts.setSortIndex(cursor.getString(cursor.getColumnIndex("sortindex")));
            citycontacts.setOsPackage(cursor.getString(cursor.getColumnIndex("osPackage")));
        }
        return citycontacts;
    }   
    
    /**
     * Synchronized, so concurrent first calls still create only one instance.
     */
    public static synchronized CityServiceDbAdapter getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new CityServiceDbAdapter();
        }

        // The resolver always comes from the application context, so an Activity context passed in
        // is not held by the singleton.
        sInstance.mResolver = context.getApplicationContext().getContentResolver();
        return sInstance;
    }

    /**
     * Joins the HanziToPinyin tokens with single spaces. A token of type 2 adds its target and
     * then its source, and any other token adds only its source. For example, tokens (type 2,
     * target "x", source "y") and (type 1, source "z") give "x y z".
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

    /**
     * A null or empty key logs a warning and falls back to the city-code URI. Otherwise the key is
     * appended to the search path as given, so "bank" gives ".../list/search/text/bank".
     */
    public Uri getSearchCityServiceUri(String searchKey) {
        Uri result = getUriCityServiceByCityCode();
        if (!TextUtils.isEmpty(searchKey)) {
            result = Uri.withAppendedPath(DBTableCityService.URI_TABLE_SERVICE, "list/search/text/"+searchKey);
        }
        else {
            Log.w(TAG, "Search key is empty.");
        }

        return result;
    }
    public Uri getUriCityServiceByCityCode()
    {
        Uri result =Uri.withAppendedPath(DBTableCityService.URI_TABLE_SERVICE, "/QUERY_CITYSERVICES_BY_CITYCODE");
        return result ;
    }
    
    /**
     * A null or empty list only writes a log line. Otherwise the whole sync runs inside the query
     * callback, and 0 is returned either way.
     */
    public  int insertCityServices(final List<CityServiceItem> items ,final String city_code) {
        if ((items != null)&&( items.size() != 0)) { 
                // queryCityServiceByCityCode calls the callback before it returns, so the batch
                // has been applied, or has failed, by the time this method returns.
                this.queryCityServiceByCityCode(city_code,  new DatabaseCallback.CursorQueryerCallBack() {
                @Override
                public void onQueryComplete(Cursor cursor) {
                    List<String> serviceId = new ArrayList<String>();
                    if (cursor != null) {
                        if (cursor.moveToFirst()) {
                            do {
                                serviceId.add(cursor.getString(cursor.getColumnIndex("_id")));
                            } while (cursor.moveToNext());
                        }
                        // The ids are copied out and the cursor is closed before the batch is
                        // built, so no cursor stays open while the provider applies it.
                        cursor.close();
                    }
                    // The cast holds because UpdateOperations creates an ArrayList, and since
                    // items is not null here the list is not null.
                    ArrayList<ContentProviderOperation> operations = (ArrayList<ContentProviderOperation>)UpdateOperations(serviceId, items);  
                    try {
                        // Failures are only logged. The caller is not told, and the local table
                        // keeps whatever state the provider left it in.
                        mResolver.applyBatch("com.dalnovex.goutong.database", operations);
                    } catch (RemoteException e) {
                        Log.w(TAG, "Refresh friend's information failed: " + e);
                    } catch (OperationApplicationException e) {
                        Log.w(TAG, "Refresh friend's information failed: " + e);
                    }
                }
            });
        }
        else {
           LogUtil.log(TAG, "No CITYCONTACTS information need to be saved.");
        }

        return 0;
    }
    //根据城市编码获取城市服务列表
    public boolean queryCityServiceByCityCode(String city_code,  DatabaseCallback.CursorQueryerCallBack callback ) {
        // The cursor may be null, and it is passed on as is. Closing it is the callback's job. The
        // method returns false every time.
        Uri uri = Uri.withAppendedPath(DBTableCityService.URI_TABLE_SERVICE,"/QUERY_CITYSERVICES_BY_CITYCODE");
        Cursor cursor = mResolver.query(uri, null, null, null, null);
        callback.onQueryComplete(cursor);
        return false;
    }
    
    //根据ID获取城市服务
    public boolean queryCityServiceByID(String id,  DatabaseCallback.CursorQueryerCallBack callback ) {
        // The id is appended to the path without encoding or checks.
        Uri uri = Uri.withAppendedPath(DBTableCityService.URI_TABLE_SERVICE,"/QUERY_CITYSERVICE_BY_ID/"+id);
        Cursor cursor = mResolver.query(uri, null, null, null, null);
        callback.onQueryComplete(cursor);
        return false;
    }
    
    //名称匹配城市服务列表
    public boolean queryCityServiceByName(String name,  DatabaseCallback.CursorQueryerCallBack callback ) {
        // The name is appended to the path as given, so a name containing "/" adds further path
        // segments.
        Uri uri = Uri.withAppendedPath(DBTableCityService.URI_TABLE_SERVICE,"/QUERY_CITYSERVICE_BY_NAME/"+name);
        Cursor cursor = mResolver.query(uri, null, null, null, null);
        callback.onQueryComplete(cursor);
        return false;
    }
    
    
    
    /**
     * Same columns as coverModelToValue except "_id", so it is suited to updates addressed by id
     * in the URI. Returns null for a null model.
     */
    public  ContentValues coverUpdateModelToValue(CityServiceItem citycontacts    ) {
        
        ContentValues constentvalues = null;
        if (citycontacts != null) {
            constentvalues = new ContentValues();
                constentvalues.put("name",citycontacts.getName());
                constentvalues.put("customerNumber" ,citycontacts.getCustomerNumber());
                constentvalues.put("createTime" , citycontacts.getCreateTime());
                constentvalues.put("sortNumber" ,citycontacts.getSortNumber());
                constentvalues.put("clickPoints" , citycontacts.getClickPoints());
                constentvalues.put("homepage", citycontacts.getHomePage());
                constentvalues.put("city_code" ,citycontacts.getCity_code());
                constentvalues.put("hometype",citycontacts.getHomeType());
                constentvalues.put("imageUrl" ,citycontacts.getImageUrl());
                constentvalues.put("desc" , citycontacts.getDescs());
                constentvalues.put("provider" , citycontacts.getProvider());
                constentvalues.put( "sortindex" , getPinyin(citycontacts.getName()));
                constentvalues.put("osPackage", citycontacts.getOsPackage());
        }
        return constentvalues;
    }
}
