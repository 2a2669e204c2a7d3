/*
 * Runs one download request made of one or more ContentValues entries, each saved through its own
 * DownloadSaver that writes chunks to a temp file and renames it to the output name on success.
 * run walks the entries, numbering typed ones to build temp names, and passes image and photo
 * entries to ProfileAgent.getPhoto with a saver as callback; any other entry is finished as failed
 * at once. The savers share the outer progress, completion count and result code, so listeners see
 * one combined progress value. They get a single completion call once every entry has finished,
 * after which the listener set is cleared.
 */
package com.dalnovex.goutong.proxy;

import android.content.ContentValues;
import android.util.Log;
import android.util.SparseArray;

import com.dalnovex.goutong.serveragent.BaseAgent;
import com.dalnovex.goutong.serveragent.ProfileAgent;
import com.dalnovex.goutong.serveragent.ServerAgent;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * 下载任务。
 */
class DownloadTask {

    private static final String TAG = "DownloadTask";

    /**
     * Values of the DOWNLOAD_TYPE key; run starts a real download only for these two.
     */
    public static final int DOWNLOAD_TYPE_IMAGE = 0;
    public static final int DOWNLOAD_TYPE_PHOTO = 1;

    public static final String DOWNLOAD_TYPE = "downloadType";

    private String mTaskId;
    private List<ContentValues> mTasks;

    /**
     * Listeners keyed by the id returned from registerProgressListener; every access locks on this
     * array.
     */
    private SparseArray<DownloadProgressListener> mListeners;
    /**
     * Last id handed out; starts at -1 so the first listener gets 0, and ids are not reused after
     * removal.
     */
    private int mListenerId = -1;

    /**
     * Combined progress across all entries, 0 to 1; each entry contributes at most 1/size.
     */
    private float mCurrentProgress = 0f;
    /**
     * Counts saver completions; reaching mTasks.size() triggers the one completion notice.
     */
    private int mCompletedTasksCount = 0;
    private boolean mIsCompleted = false;
    /**
     * Stays 200 unless an entry fails; each failure overwrites it, so the last failing code is
     * what listeners get.
     */
    private int mResultCode = 200;

    /**
     * 下载器。
     */
    private class DownloadSaver implements BaseAgent.DownloadCallback {

        /**
         * Fraction of this entry's file received since the last restart.
         */
        private float mProgress = 0f;
        /**
         * Highest mProgress reached before any retry; chunks add to the combined progress only
         * once mProgress passes it, so bytes fetched again after a restart are not counted twice.
         */
        private float mFailedProgress = 0f;
        private long mWrittenLength = 0l;
        private long mFileLength = 0;
        private String mFilePath = "";
        private String mOutputFileName = "";
        private String mTempFileName = "";

        private OutputStream mOutputStream;

        public DownloadSaver(String filePath, String tempFileName, String fileName) {
            mFilePath = filePath;
            mTempFileName = tempFileName;
            mOutputFileName = fileName;

            // Opening the stream first deletes any file already at the temp path; if it cannot be
            // opened the stream is null and writes have no effect.
            mOutputStream = createOutputStream(mFilePath, mTempFileName);
        }

        /**
         * 关闭输出流。
         * 
         * @param outputStream
         *            输出流。
         * @return 成功:真; 失败:假。
         */
        private boolean closeOutputStream(OutputStream outputStream) {

            if (null != outputStream) {
                try {
                    outputStream.close();
                } catch (IOException e) {
                    Log.w(TAG, "Close output stream failed: " + e);
                }
            }
            return true;
        }

        /**
         * 创建文件。
         * 
         * @param filePath
         *            文件路径。
         * @param fileName
         *            文件名。
         * @return 文件。
         */
        private File createFile(String filePath, String fileName) {
            File file = null;

            if (null != fileName && !"".equals(fileName)) {
                if (null != filePath && !"".equals(filePath)) {
                    // Path and name are joined by plain concatenation, so filePath must end with a
                    // separator: "/data/img/" + "abc1" gives "/data/img/abc1".
                    fileName = filePath + fileName;
                    File pathFile = new File(mFilePath);
                    if (!pathFile.exists()) {
                        Log.d(TAG, "Make directory: " + mFilePath);
                        pathFile.mkdirs();
                    }
                }

                file = new File(fileName);
                // An existing file of that name is removed so the stream starts from an empty
                // file.
                if (file.exists()) {
                    file.delete();
                }
            } else {
                Log.w(TAG, "Create file error.");
            }

            return file;
        }

        /**
         * 创建输出流。
         * 
         * @param filePath
         *            文件路径。
         * @param fileName
         *            文件名。
         * @return 输出流。
         */
        private OutputStream createOutputStream(String filePath, String fileName) {
            OutputStream stream = null;
            File file = createFile(filePath, fileName);
            if (null != file) {
                try {
                    stream = new FileOutputStream(file);
                } catch (FileNotFoundException e) {
                    Log.w(TAG, "Can not save file [" + filePath + fileName + "]: " + e);
                }
            }

            return stream;
        }

        /**
         * 删除文件。
         * 
         * @param fileName
         *            文件名。
         * @return 成功:真; 失败:假。
         */
        private boolean deleteFile(String fileName) {
            boolean status = true;

            // A file that does not exist counts as success; only a null or empty name or a failed
            // delete returns false.
            if (null != fileName && !"".equals(fileName)) {
                File file = new File(fileName);
                if (file.exists()) {
                    status = file.delete();
                }
            } else {
                Log.w(TAG, "Delete file error.");
                status = false;
            }

            return status;
        }

        /**
         * 重命名文件。
         * 
         * @param originFile
         *            源文件名。
         * @param destFile
         *            目的文件名。
         * @return 成功:真; 失败:假。
         */
        private boolean renameFile(String originFile, String destFile) {
            boolean status = false;

            if ((null != originFile && !"".equals(originFile)) && (null != destFile && !"".equals(destFile))) {
                // Any file at the destination is deleted first so the renamed temp file replaces
                // it.
                deleteFile(destFile);

                File fileDest = new File(destFile);
                File fileSrc = new File(originFile);
                if (fileSrc.exists()) {
                    status = fileSrc.renameTo(fileDest);
                }
            } else {
                Log.w(TAG, "Rename file error.");
                status = false;
            }

            return status;
        }

        /**
         * 写文件到输出流
         * 
         * @param outputStream
         *            输出流。
         * @param buffer
         *            缓存。
         * @param len
         *            写入长度。
         * @return 成功:真; 失败:假。
         */
        private boolean writeToOutputStream(OutputStream outputStream, byte[] buffer, int len) {
            boolean status = false;

            if (null != outputStream) {
                try {
                    outputStream.write(buffer, 0, len);
                    status = true;
                } catch (IOException e) {
                    Log.w(TAG, "Exception occurs when write stream: " + e);
                }
            }

            return status;
        }

        @Override
        public void onRetry() {
            // Remembers the furthest point reached, then resets the counters and reopens an empty
            // temp file so the entry restarts at byte 0.
            if (mFailedProgress < mProgress) {
                mFailedProgress = mProgress;
            }
            mProgress = 0f;
            mWrittenLength = 0;
            mFileLength = 0;
            closeOutputStream(mOutputStream);
            deleteFile(mTempFileName);
            mOutputStream = createOutputStream(mFilePath, mTempFileName);
        }

        @Override
        public void onDownloadCompleted(int status, String saveFileName) {
            // A non-null output name from the entry takes priority over the name the agent passes
            // back.
            saveFileName = (null != mOutputFileName) ? mOutputFileName : saveFileName;
            // 错误。
            if (mFileLength >= 0 && mWrittenLength != mFileLength) {
                status = 702;
            }

            if (status != 200) {
                mResultCode = status;
                // A failed entry records its code in mResultCode and its temp file is deleted.
                deleteFile(mFilePath + mTempFileName);
            } else {
                String outputFileName = mFilePath + saveFileName;
                renameFile(mFilePath + mTempFileName, outputFileName);
            }
            closeOutputStream(mOutputStream);

            // 最后一个任务完成。
            if (++mCompletedTasksCount == mTasks.size()) {
                mIsCompleted = true;
                // 通知下载完成。
                synchronized (mListeners) {
                    for (int i = 0; i < mListeners.size(); i++) {
                        DownloadProgressListener callback = mListeners.valueAt(i);
                        // A single-entry task reports the full output file path; a multi-entry
                        // task reports only the directory of the saver that finished last.
                        if (mTasks.size() == 1) {
                            callback.onDownloadCompleted(mFilePath + saveFileName, mResultCode);
                        } else if (mTasks.size() > 1) {
                            callback.onDownloadCompleted(mFilePath, mResultCode);
                        }
                    }
                }
                removeAllListeners();

                Log.d(TAG, "download complete: task id [" + mTaskId + "], status: [" + status + "];");
            }
        }

        @Override
        public void onDownloadProgressUpdated(byte[] buffer, int len, long fileLength) {
            // The agent passes the total length with every chunk; the latest value is the one the
            // completion check compares against.
            mFileLength = fileLength;
            writeToOutputStream(mOutputStream, buffer, len);
            mWrittenLength += len;

            // A zero length skips the arithmetic to avoid dividing by zero; listeners are still
            // sent the unchanged combined value.
            if (0 != fileLength && 0 != mTasks.size()) {
                // Example: two entries, a 1000-byte file and 250-byte chunks add 0.25 to mProgress
                // and 0.125 to mCurrentProgress each. After a retry at 0.5, the chunks that bring
                // mProgress to 0.25 and 0.5 add nothing, and those reaching 0.75 and 1.0 add 0.125
                // each, so this entry adds 0.5 in total.
                mProgress += len / (float) fileLength;
                if (mProgress > mFailedProgress) {
                    mCurrentProgress += len / (float) fileLength / mTasks.size();
                }
            }

            // 通知进度。
            synchronized (mListeners) {
                for (int i = 0; i < mListeners.size(); i++) {
                    DownloadProgressListener callback = mListeners.valueAt(i);
                    callback.onProgress(mCurrentProgress);
                }
            }
        }
    }

    /**
     * 通知下载错误。
     * 
     * @param errCode
     *            错误码。
     */
    private void notifyDownloadError(int errCode) {
        // Sends onDownloadCompleted with an empty path to every listener; a 200 code sends
        // nothing. Unlike saver completion, it neither sets mIsCompleted nor removes listeners.
        if (null != mListeners) {
            if (200 != errCode) {
                synchronized (mListeners) {
                    for (int i = 0; i < mListeners.size(); i++) {
                        DownloadProgressListener callback = mListeners.valueAt(i);
                        callback.onDownloadCompleted("", errCode);
                    }
                }
            }
        }
    }

    private void removeAllListeners() {
        synchronized (mListeners) {
            for (int i = 0, size = mListeners.size(); i < size; i++) {
                mListeners.removeAt(i);
            }
        }
    }

    /**
     * 构造函数。
     * 
     * @param taskId
     *            任务Id。
     * @param task
     *            下载任务参数集。
     */
    public DownloadTask(String taskId, ContentValues task) {
        mTaskId = taskId;

        mTasks = new ArrayList<ContentValues>();
        // Wraps the single entry in a list so both constructors leave mTasks in the same shape.
        mTasks.add(task);

        mListeners = new SparseArray<DownloadProgressListener>();
    }

    /**
     * 构造函数。
     * 
     * @param taskId
     *            任务Id。
     * @param tasks
     *            下载任务参数。
     */
    public DownloadTask(String taskId, List<ContentValues> tasks) {
        mTaskId = taskId;
        // The list is stored as given; its size is the completion target, so it must not change
        // while savers run.
        mTasks = tasks;

        mListeners = new SparseArray<DownloadProgressListener>();
    }

    /**
     * 获取任务Id。
     * 
     * @return 任务Id。
     */
    public String getTaskId() {
        return mTaskId;
    }

    /**
     * 判断下载任务是否完成。
     * 
     * @return 完成:true; 未完成:false。
     */
    public boolean isCompleted() {
        return mIsCompleted;
    }

    /**
     * 注册下载任务监听器。
     * 
     * @param listener
     *            监听器。
     * @return 监听器标识（从0开始）。
     */
    public int registerProgressListener(DownloadProgressListener listener) {
        // Locked so concurrent registrations each get a distinct id.
        synchronized (mListeners) {
            mListenerId++;
            mListeners.put(mListenerId, listener);
            return mListenerId;
        }
    }

    /**
     * 取消注册下载任务监听器。
     * 
     * @param listenerId
     *            监听器标识。
     */
    public void unRegisterProgressListener(int listenerId) {
        synchronized (mListeners) {
            mListeners.remove(listenerId);
        }
    }

    /**
     * 运行下载任务。
     * 
     * @param serverAgent
     *            服务代理类。
     */
    public void run(ServerAgent serverAgent) {

        // A missing agent or entry list ends the task at once, sending 702 to the current
        // listeners.
        if (null == mTasks || null == serverAgent) {
            notifyDownloadError(702);
            return;
        }

        int count = 0;
        for (ContentValues task : mTasks) {
            if (task.containsKey(DOWNLOAD_TYPE)) {
                count++;

                String filePath = task.getAsString("fileLocalPath");
                // The temp name is the task id plus the 1-based index among typed entries, e.g. id
                // "abc" gives "abc1", "abc2"; untyped entries do not advance the index.
                String tempFileName = mTaskId + String.valueOf(count);
                String fileName = task.getAsString("downloadFileName");
                int type = task.getAsInteger(DownloadTask.DOWNLOAD_TYPE);

                Log.d("sessionnull", "DownloadTask filepath=" + filePath + ",tempFileName=" + tempFileName + ",outputName=" + fileName + ",downloadType=" + type);

                // Only the image and photo types start a download. Other typed entries end at
                // once as failed, so the task still completes; they still take an index.
                switch (type) {
                case DOWNLOAD_TYPE_IMAGE:
                case DOWNLOAD_TYPE_PHOTO:
                    ProfileAgent agent = serverAgent.getProfileAgent();
                    // A missing ProfileAgent stops the loop with 702; entries already handed to
                    // the agent keep running.
                    if (null == agent) {
                        notifyDownloadError(702);
                        return;
                    }
                    // The saver opens its temp file here, before getPhoto is called.
                    agent.getPhoto(task, new DownloadSaver(filePath, tempFileName, fileName));
                    break;
                default:
                    new DownloadSaver(filePath, tempFileName, fileName).onDownloadCompleted(702, fileName);
                    break;
                }
            } else {
                // An entry without a type ends at once as failed too.
                new DownloadSaver("", "", "").onDownloadCompleted(702, "");
            }
        }
    }
}
