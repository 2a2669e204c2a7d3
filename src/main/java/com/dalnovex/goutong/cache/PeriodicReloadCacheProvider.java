/*
 * Wraps a PeriodicReloadCache with an in-memory map that is rebuilt when the reload period has
 * passed or no data has loaded yet. Every public method is synchronized on the provider.
 */
package com.dalnovex.goutong.cache;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class PeriodicReloadCacheProvider {
	PeriodicReloadCache cache;
	volatile Map<String, Object> bufferMap = null;
	/**
	 * Starting at -1 makes the first elapsed-time check exceed any period of ordinary length.
	 */
	volatile long lastReloadTime = -1;
	/**
	 * Becomes true after a non-empty load or a put; while it is false, every access reloads.
	 */
	volatile boolean reloadData = false;

	public PeriodicReloadCacheProvider(PeriodicReloadCache reloadCache) {
		cache = reloadCache;
	}

	/**
	 * 
	 * 清除缓存数据
	 */
	public synchronized void clearAllMap() {
		if (bufferMap != null) {
			bufferMap.clear();
			bufferMap = null;
		}
		reloadData = false;
	}

	/**
	 * 
	 * 创建一个新的Map
	 */
	protected Map<String, Object> createBufferMap() {
		// 为了多线程的安全访问,这里使用线程安全的HashMap
		return Collections
				.synchronizedMap(new HashMap<String, Object>());
	}

	public synchronized Object get(Object key) {
		// 这里先判断是否到了重新读取数据的时间
		if ((System.currentTimeMillis() - lastReloadTime) > cache
				.getReloadPeriodMillis()
				|| reloadData == false) {
			Map<String, Object> map = createBufferMap();
			// 调用外部方法重新加载载数据
			cache.reload(map);
			// 写入缓存buffer
			bufferMap = map;
			lastReloadTime = System.currentTimeMillis();
			// 判断是否读到数据－如果为空则下次继续从数据库中读取数据
			if (!map.isEmpty()) {
				reloadData = true;
			}
		}
		// Example: with a 120000 ms period and a reload at t = 0, a get at t = 60000 is served
		// from the buffer, while a get at t = 130000 reloads first.
		Map<String, Object> map = bufferMap;
		return map.get(key);
	}

	public synchronized Map<String, Object> getMap() {
		if (System.currentTimeMillis() - lastReloadTime > cache
				.getReloadPeriodMillis()
				|| reloadData == false) {
			Map<String, Object> map = createBufferMap();
			cache.reload(map);
			bufferMap = map;
			lastReloadTime = System.currentTimeMillis();
			if (!map.isEmpty()) {
				reloadData = true;
			}
		}
		return bufferMap;
	}

	public synchronized void putMap(String key, Object value) {
		if (bufferMap == null) {
			// After clearAllMap, this calls the reload callback, so the new entry is added on top
			// of freshly loaded data.
			bufferMap = getMap();
		}
		bufferMap.put(key, value);
		reloadData = true;
	}

}
