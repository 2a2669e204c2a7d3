/*
 * Keeps cached files in KFFileUtils.getSaveFilePath(), each named after the hash code of its URL.
 */
package com.zaltetro.lib.image.cache;

import android.content.Context;

import com.zaltetro.lib.utils.KFFileUtils;

public class KFFileCache extends KFAbstractFileCache {

	public KFFileCache(Context context) {
		super(context);
	}

	@Override
	public String getCacheDir() {
		return KFFileUtils.getSaveFilePath();
	}

	@Override
	public String getSavePath(String url) {
		// The directory string and this name are joined with no separator added.
		String fileName = String.valueOf(url.hashCode());

		return getCacheDir() + fileName;
	}

}
