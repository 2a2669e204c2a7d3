/*
 * Callback that fills a fresh map on each reload and says how long that data stays valid.
 */
package com.dalnovex.goutong.cache;

import java.util.Map;

public interface PeriodicReloadCache {
	public void reload(@SuppressWarnings("rawtypes") Map allData);

	/**
	 * 返回重新加载缓存的时间间隔,单位毫秒.
	 * 当超过指定的时间间隔后再次调用CacheProvider的get(),方法将重新加载缓存数据.
	 */
	public long getReloadPeriodMillis();
}
