/*
 * Process-wide cache of friends keyed by friend JID, filled from FriendsDbAdapter through a
 * PeriodicReloadCacheProvider with a two-minute reload period. Every read goes through the
 * provider's getMap, which reloads from the database when the data is stale or still empty. Writes
 * such as putFriend and updateUnReadStatus change only the cached objects, so a later periodic
 * reload overwrites them with database values.
 */
package com.dalnovex.goutong.cache;

import android.content.Context;

import com.dalnovex.goutong.dbadpter.FriendsDbAdapter;
import com.dalnovex.goutong.model.FriendModel;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class FriendListCache
{
	PeriodicReloadCacheProvider friendListBuffer = null;

	private static FriendListCache sInstance;

	/**
	 * Synchronized so only one instance exists; the context from the first call serves every
	 * reload.
	 */
	public static synchronized FriendListCache getInstance(Context context)
	{
		if (sInstance == null)
		{
			sInstance = new FriendListCache(context);
		}
		return sInstance;
	}

	private FriendListCache(final Context context)
	{
		PeriodicReloadCache cache = new PeriodicReloadCache()
		{

			@Override
			public long getReloadPeriodMillis()
			{
				return 2 * 60 * 1000;//两分钟重新加载一次
			}

			@Override
			@SuppressWarnings("unchecked")
			public void reload(@SuppressWarnings("rawtypes") Map allMap)
			{
				List<FriendModel> mList = FriendsDbAdapter.getInstance(context).getAllFriendList();
				// Cleared first so the map mirrors the current rows; a duplicate JID keeps the
				// last row read.
				allMap.clear();
				if (mList != null)
				{
					for (FriendModel mFriendModel : mList)
					{
						allMap.put(mFriendModel.getFriendJid(), mFriendModel);
					}
				}
			}
		};
		friendListBuffer = new PeriodicReloadCacheProvider(cache);
	}

	/**
	 * 
	 * 删除Map信息
	 */
	public void clearAllFriend()
	{
		friendListBuffer.clearAllMap();
	}

	public List<String> getAllFriendJid()
	{
		List<String> list = new ArrayList<String>();
		Map<String, Object> map = friendListBuffer.getMap();
		for (Object key : map.keySet())
		{
			String str = ((FriendModel) map.get(key)).getFriendJid();
			// Entries whose JID is an empty string are skipped.
			if (!str.isEmpty())
			{
				list.add(str);
			}
		}
		return list;
	}

	@SuppressWarnings("unchecked")
	public List<FriendModel> getAllFriends()
	{
		List<FriendModel> mList = new ArrayList<FriendModel>();
		// Returns a new list, so callers may change it without touching the cache; the order
		// follows the map and is unspecified.
		Map map = friendListBuffer.getMap();
		for (Object key : map.keySet())
		{
			mList.add((FriendModel) map.get(key));
		}
		return mList;
	}

	public FriendModel getFriendByKey(String Key)
	{
		return (FriendModel) friendListBuffer.get(Key);
	}

	/**
	 * 好友未读数
	 */
	public int getFriendUnreadCount()
	{
		int count = 0;
		Map<String, Object> map = friendListBuffer.getMap();
		try
		{
			for (Object key : map.keySet())
			{
				FriendModel mFriendModel = (FriendModel) map.get(key);
				// Adds each friend's getIsRead value; for example, flags of 1, 0 and 1 give 2. If
				// anything throws, the catch returns whatever was summed before the failure.
				count += mFriendModel.getIsRead();
			}
		}
		catch (Exception e)
		{
		}
		return count;
	}

	public void putFriend(FriendModel model)
	{
		friendListBuffer.putMap(model.getFriendJid(), model);
	}
	/**
	 * 修改已读未读标示
	 
	 */
	public void updateUnReadStatus()
	{
		// Changed models are first collected and written back only after the scan, so the map is
		// not written while its key set is being iterated.
		List<FriendModel> list = new ArrayList<FriendModel>();
		Map<String, Object> map = friendListBuffer.getMap();
		for (Object key : map.keySet())
		{
			FriendModel model = ((FriendModel) map.get(key));
			if(model.getIsRead()==1){
				// Mutates the cached object in place; putMap then also marks the buffer as loaded.
				model.setIsRead(0);
				list.add(model);
			}
				
		}
		for(FriendModel model:list){
			friendListBuffer.putMap(model.getFriendJid(), model);
		}
	}
}
