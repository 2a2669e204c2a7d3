/*
 * Declares a single callback that receives a download size as an int.
 */
package com.dalnovex.goutong.update;

public interface DownloadProgressListener {
    public void onDownloadSize(int size);
}
