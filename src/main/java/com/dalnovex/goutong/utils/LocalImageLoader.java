package com.dalnovex.goutong.utils;

import android.content.res.Resources;
import android.graphics.drawable.Drawable;

/**
 * 本地缩略图加载器（广播消息列表使用）
 */
public class LocalImageLoader {
	private Resources mResources;

	public LocalImageLoader(Resources resources) {
		mResources = resources;
	}

	/**
	 * 图片加载完成回调
	 */
	public interface ImageLoadedListener {
		/**
		 * Gets the id together with the drawable loaded for it.
		 */
		void onImageLoaded(String id, Drawable d);
	}
}
