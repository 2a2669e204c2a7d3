/*
 * Listener contract for download progress and completion with an error code.
 */
package com.dalnovex.goutong.proxy;

/**
 * 任务监听器
 * 
 * 
 */
public interface DownloadProgressListener {

	void onProgress(float process);

	void onDownloadCompleted(String downloadedFilePath,int errorCode);

}
