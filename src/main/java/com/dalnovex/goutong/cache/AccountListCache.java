/*
 * Process-wide cache of account profiles keyed by msisdn, loaded from ProfileDbAdapter through a
 * PeriodicReloadCacheProvider that reloads at least every two minutes. Lookups read the provider's
 * map, which triggers a database reload when that map is stale or empty. getActiveProfile scans
 * for the active profile; if it finds none, it drops the cache and scans once more against freshly
 * read data.
 */
package com.dalnovex.goutong.cache;

import android.content.Context;
import android.util.Log;

import com.dalnovex.goutong.dbadpter.ProfileDbAdapter;
import com.dalnovex.goutong.model.ProfileModel;

import java.util.List;
import java.util.Map;

public class AccountListCache
{
	PeriodicReloadCacheProvider accountBuffer = null;

	private static AccountListCache sInstance;

	/**
	 * Synchronized so only one instance is ever built; the context from the first call is kept for
	 * all later reloads.
	 */
	public static synchronized AccountListCache getInstance(Context context)
	{
		if (sInstance == null)
		{
			sInstance = new AccountListCache(context);
		}
		return sInstance;
	}

	private AccountListCache(final Context context)
	{
		PeriodicReloadCache cache = new PeriodicReloadCache()
		{

			@Override
			public long getReloadPeriodMillis()
			{
				// 2 × 60 × 1000 = 120000 ms.
				return 2 * 60 * 1000;//两分钟重新加载一次
			}

			@Override
			@SuppressWarnings("unchecked")
			public void reload(@SuppressWarnings("rawtypes") Map allMap)
			{
				List<ProfileModel> allProfiles = ProfileDbAdapter.getInstance(context).queryProfileList();
				// The map is cleared before filling, so profiles deleted from the database vanish;
				// if two rows share an msisdn, the later one wins.
				allMap.clear();
				Log.d("bxxx", "reload allProfiles start");
				if (allProfiles != null)
				{
					for (ProfileModel entity : allProfiles)
					{
						Log.d("bxxx", "reload entity=" + entity.isActive());
						allMap.put(entity.getMsisdn(), entity);
					}
				}
				else
				{
					Log.d("bxxx", "reload allProfiles allProfiles =null");
				}
			}
		};
		accountBuffer = new PeriodicReloadCacheProvider(cache);
	}

	/**
	 * 去取激活状态的
	 */
	public ProfileModel activeProfile()
	{
		Map<String, Object> map = accountBuffer.getMap();
		ProfileModel mProfileModel = null;
		for (Object key : map.keySet())
		{
			ProfileModel profile = (ProfileModel) map.get(key);
			// If several profiles are active, the last one in the map's iteration order is
			// returned, and that order is unspecified.
			if (profile.isActive())
			{
				mProfileModel = profile;
			}
		}
		return mProfileModel;
	}

	/**
	 * 清除Map信息
	 */
	public void clearAllAccount()
	{
		accountBuffer.clearAllMap();
	}

	public ProfileModel getActiveProfile()
	{
		ProfileModel mProfileModel = activeProfile();
		// Clearing sets the provider's reloadData to false, so the second scan runs on a fresh
		// database read; it can still return null.
		if (mProfileModel == null)
		{
			clearAllAccount();
			mProfileModel = activeProfile();
		}
		return mProfileModel;
	}

	public ProfileModel getProfileByMsisdn(String phone)
	{
		return (ProfileModel) accountBuffer.get(phone);
	}

	public void putProfile(ProfileModel model)
	{
		// Changes only the in-memory map; the next periodic reload replaces it with database
		// contents.
		accountBuffer.putMap(model.getMsisdn(), model);
	}
}
