/*
 * Process-wide cache of like tags keyed by tag ID, loaded from LikeTagDbAdapter through a
 * PeriodicReloadCacheProvider with a two-minute reload period. Every accessor reads the provider's
 * map, which reloads from the database when the data is stale or still empty. updateCheckStatus
 * resets selection flags only in the cached objects, so the next reload restores the database
 * values.
 */
package com.dalnovex.goutong.cache;

import android.content.Context;
import android.util.Log;

import com.dalnovex.goutong.dbadpter.LikeTagDbAdapter;
import com.dalnovex.goutong.model.LikeTagModel;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class LikeTagListCache {
	PeriodicReloadCacheProvider accountBuffer = null;

	private static LikeTagListCache sInstance;

	/**
	 * Synchronized so only one instance is built; the context from the first call is captured for
	 * reloads.
	 */
	public static synchronized LikeTagListCache getInstance(Context context) {
		if (sInstance == null) {
			sInstance = new LikeTagListCache(context);
		}
		return sInstance;
	}

	private LikeTagListCache(final Context context) {
		PeriodicReloadCache cache = new PeriodicReloadCache() {

			@Override
			public long getReloadPeriodMillis() {
				return 2 * 60 * 1000;// 两分钟重新加载一次
			}

			@SuppressWarnings("unchecked")
			@Override
			public void reload(@SuppressWarnings("rawtypes") Map allMap) {
				List<LikeTagModel> allLikeTag = LikeTagDbAdapter.getInstance(
						context).getAllLikeTag();
				// Cleared before filling so removed tags disappear; if two rows share a tag ID,
				// the last one is kept.
				allMap.clear();
				Log.d("bxxx", "reload allProfiles start");
				if (allLikeTag != null) {
					for (LikeTagModel entity : allLikeTag) {
						allMap.put(entity.getTagId(), entity);
					}
				} else {
					Log.d("bxxx", "reload allProfiles allProfiles =null");
				}
			}
		};
		accountBuffer = new PeriodicReloadCacheProvider(cache);
	}

	/**
	 * 清除Map信息
	 */
	public void clearAllLikeTag() {
		accountBuffer.clearAllMap();
	}

	/**
	 * 获取所有分类标签的ID
	 */
	public List<String> getAllTagID() {
		// One ID per cached tag, in the map's unspecified order.
		List<String> list = new ArrayList<String>();
		Map<String, Object> map = accountBuffer.getMap();
		for (Object key : map.keySet()) {
			LikeTagModel tag = (LikeTagModel) map.get(key);
			list.add(tag.getTagId());
		}
		return list;
	}

	@SuppressWarnings("unchecked")
	public List<LikeTagModel> getAllTags() {
		List<LikeTagModel> mList = new ArrayList<LikeTagModel>();
		// Returns a fresh list each call, so changing it does not alter the cache.
		Map map = accountBuffer.getMap();
		for (Object key : map.keySet()) {
			mList.add((LikeTagModel) map.get(key));
		}
		return mList;
	}

	public LikeTagModel getLikeTagById(String tagId) {
		return (LikeTagModel) accountBuffer.get(tagId);
	}

	public void putLikeTag(LikeTagModel model) {
		// Replaces any cached tag with the same ID; the database is not written.
		accountBuffer.putMap(model.getTagId(), model);
	}

	/**
	 * 清除所有标签的选中状态 
	 * 
	 *  
	 */
	public void updateCheckStatus() {
		// Checked tags are gathered first and written back after the loop, so the map is not
		// written while its key set is being iterated.
		List<LikeTagModel> list = new ArrayList<LikeTagModel>();
		Map<String, Object> map = accountBuffer.getMap();
		for (Object key : map.keySet()) {
			LikeTagModel model = ((LikeTagModel) map.get(key));
			if (model.getChecked()) {
				model.setChecked(false);
				list.add(model);
			}

		}
		for (LikeTagModel model : list) {
			accountBuffer.putMap(model.getTagId(), model);
		}
	}
}
