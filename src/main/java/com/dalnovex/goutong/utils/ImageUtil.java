package com.dalnovex.goutong.utils;

import android.content.Context;

/**
 * The backend's URLs of avatars and images.
 */
public class ImageUtil {

	public static String getHeadPhotoImgUrl(Context context, String msisdn) {
		return GTServerConfig.getAvatarUrl() + FileUtil.getImageName(msisdn, FileUtil.INDEX_SMALL);
	}

	public static String getLargeHeadPhotoImgUrl(Context context, String msisdn) {
		return GTServerConfig.getAvatarUrl() + FileUtil.getImageName(msisdn, FileUtil.INDEX_LARGE);
	}

	/** A path relative to the image root gets that root in front; a full URL stays as it is. */
	public static String getSmallImageUrl(Context context, String imgPath) {
		// The "http" prefix also matches https. A null path comes back as null.
		if (imgPath == null || imgPath.startsWith("http")) {
			return imgPath;
		}
		return GTServerConfig.getImageUri() + imgPath;
	}

	/**
	 * Large images use the same URL as small ones.
	 */
	public static String getLargeImageUrl(Context context, String imgPath) {
		return getSmallImageUrl(context, imgPath);
	}
}
