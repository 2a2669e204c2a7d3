/*
 * Base class for a disk cache directory that maps URLs to files. Subclasses supply the directory
 * and the URL-to-path rule. The constructor creates the directory, getFile wraps a computed path,
 * and clear deletes the directory.
 */
package com.zaltetro.lib.image.cache;

import android.content.Context;
import android.util.Log;

import com.zaltetro.lib.utils.KFFileUtils;

import java.io.File;

/**
 * 文件缓存基类
 * 
 */
public abstract class KFAbstractFileCache {
    private String dirString;

    public KFAbstractFileCache(Context context) {
        // getCacheDir is overridden by subclasses but runs here before their constructor bodies,
        // so an override must not rely on subclass instance fields.
        dirString = getCacheDir();
        Log.e("", "FileHelper.createDirectory:"+dirString+", ret = " + KFFileUtils.createDirectory(dirString));
    }

    public File getFile(String url) {
        String savePath = getSavePath(url);
        return new File(savePath);
    }

    public abstract String getCacheDir();

    public abstract String getSavePath(String url) ;
    
    public void clear() {
    	KFFileUtils.deleteDirectory(dirString);
    }
}
