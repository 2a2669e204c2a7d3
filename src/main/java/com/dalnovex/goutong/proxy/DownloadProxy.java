/*
 * Keeps one process-wide map of running DownloadTask objects keyed by task id, so the same id is
 * not started twice and callers can attach or detach progress listeners while a task is running.
 * download stores the task and hooks a listener that removes it from the map on completion. It
 * then runs the task with the shared ServerAgent. The map exists only when a ServerAgent was
 * available at construction. Without it, download and unRegisterListenerFromTask do nothing,
 * hasTask returns false and registerListenerForTask returns -1.
 */
package com.dalnovex.goutong.proxy;

import android.util.Log;

import com.dalnovex.goutong.serveragent.ServerAgent;

import java.util.HashMap;
import java.util.Map;

/**
 * 下载器代理类
 */
class DownloadProxy {

    private static final String TAG = "DownloadProxy";

    private static DownloadProxy mInstance = null;

    /**
     * Locked on its own monitor in download, hasTask and the completion listener; null when no
     * ServerAgent existed at construction.
     */
    private Map<String, DownloadTask> mTasks;
    private ServerAgent mServerAgent = ServerAgent.getInstance();

    /**
     * 私有构造函数。
     */
    private DownloadProxy() {
        if (null != mServerAgent) {
            mTasks = new HashMap<String, DownloadTask>();
        }
    }

    public static synchronized DownloadProxy getInstance() {
        if (null == mInstance) {
            mInstance = new DownloadProxy();
        } else if (null == mInstance.mServerAgent) {
            mInstance = new DownloadProxy();
        }
        return mInstance;
    }

    /**
     * 提交下载任务。
     * 
     * @param download
     *            下载任务。
     */
    public void download(DownloadTask download) {
        if (null != mTasks) {
            String taskId = download.getTaskId();
            // A null or empty id skips tracking: the task still runs, but hasTask, duplicate
            // checks and listener calls here cannot find it.
            if (null != taskId && !"".equals(taskId)) {
                // 已经存在。
                if (hasTask(taskId)) {
                    Log.d(TAG, "Task has exist.");
                    // A duplicate id returns without running the new task; the earlier one keeps
                    // going.
                    return;
                } else {
                    synchronized (mTasks) {
                        mTasks.put(taskId, download);
                    }
                    // This listener drops the entry when the task reports completion, so hasTask
                    // is true only while the download is in flight.
                    download.registerProgressListener(new DownloadProgressListener() {
                        @Override
                        public void onProgress(float progress) {
                        }

                        @Override
                        public void onDownloadCompleted(String filePath, int status) {
                            synchronized (mTasks) {
                                mTasks.remove(taskId);
                            }
                        }
                    });
                }
            }
            download.run(mServerAgent);
        }
    }

    /**
     * 判断任务是否正在下载。
     * 
     * @param taskId
     *            任务ID。
     * @return 真:已经存在，假:不存在。
     */
    public boolean hasTask(String taskId) {
        boolean result = false;
        if (null != mTasks) {
            synchronized (mTasks) {
                result = mTasks.containsKey(taskId) ? true : false;
            }
        }

        return result;
    }

    /**
     * 注册下载任务监听器。
     * 
     * @param taskId
     *            任务Id。
     * @param listener
     *            监听器。
     * @return 大于等于0:成功（监听器标识）；小于0:失败。
     */
    public int registerListenerForTask(String taskId, DownloadProgressListener listener) {
        // Returns -1 when there is no task map or no task under that id.
        if (null != mTasks) {
            if (mTasks.containsKey(taskId)) {
                DownloadTask task = mTasks.get(taskId);
                if (null != task) {
                    return task.registerProgressListener(listener);
                }
            }
        }

        return -1;
    }

    /**
     * 取消注册下载任务监听器。
     * 
     * @param taskId
     *            任务Id。
     * @param listenerId
     *            监听器标识。
     */
    public void unRegisterListenerFromTask(String taskId, int listenerId) {
        if (null != mTasks) {
            if (mTasks.containsKey(taskId)) {
                DownloadTask task = mTasks.get(taskId);
                if (null != task) {
                    task.unRegisterProgressListener(listenerId);
                }
            }
        }
    }
}
