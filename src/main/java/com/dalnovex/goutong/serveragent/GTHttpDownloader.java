/*
 * Downloads a response body in 4096-byte chunks on the task pool's download queue, streaming each
 * chunk to a DownloadResponseCallback and ending each scheduled download with one
 * onDownloadCompleted status. HttpDownloadRunnable does the work: it registers in
 * runningDownloadList, maps the HTTP outcome to a status code, retries transport failures and
 * unregisters before the final callback. On a 200 reply callers get onResponse with the headers,
 * then progress calls, then completion; onRetry comes before each restart. abortAllRequests stops
 * every registered download.
 */
package com.dalnovex.goutong.serveragent;

import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpRequestBase;

public class GTHttpDownloader extends GTHttpBase {

    private final static String TAG = "GTHttpDownloader";
    private static GTHttpDownloader sGTHttpDownloader = null;

    /**
     * Read size, and so the largest length ever passed to onDownloadProgressUpdated.
     */
    private final int mBufferLength = 4096;

    private ArrayList<HttpDownloadRunnable> runningDownloadList = new ArrayList<HttpDownloadRunnable>();


    class HttpDownloadRunnable implements Runnable {
        private HttpRequestBase mRequest;
        private DownloadResponseCallback mCb;
        /**
         * Counts I/O-failure retries across recursive run() calls and is capped at three.
         */
        private int mRetyTimes = 0;

        private boolean mForceStop = false;

        public HttpDownloadRunnable(HttpRequestBase request, DownloadResponseCallback cb) {
            mRequest = request;
            mCb = cb;
        }

        /**
         * There is no wait to wake here; if abort makes the pending execute or read throw an
         * IOException, mForceStop keeps the resulting 600 from being retried.
         */
        public void abortRequest() {
            Log.d(TAG, "abort download request");
            mForceStop = true;
            mRequest.abort();
        }

        @Override
        public void run() {
            addDownloadRequest(this);
            // These are locals, so each retry counts bytes from zero again.
            long contentLength = 0;
            long actualLength = 0;
            int statusCode = -1;
            try {
                HttpResponse response = mHttpClient.execute(mRequest);
                statusCode = response.getStatusLine().getStatusCode();
                // Non-200 bodies are drained so the connection can be reused; a failure while
                // draining is only logged.
                if (statusCode != HttpStatus.SC_OK && response.getEntity() != null) {
                    try {
                        response.getEntity().consumeContent();
                    } catch (IOException e) {
                        Log.w(TAG, "consumeContent failed---" + e.toString());
                    }
                }
                switch (statusCode) {
                    case HttpStatus.SC_OK: {
                        Header[] headers = response.getAllHeaders();
                        // Headers are delivered before any body bytes.
                        mCb.onResponse(headers);
                        HttpEntity entity = response.getEntity();
                        contentLength = entity.getContentLength();
                        InputStream is = entity.getContent();
                        byte[] buffer = new byte[mBufferLength];
                        int len = 0;
                        // read returns -1 at end of stream, and the same buffer is refilled on
                        // each pass, so the callback must use or copy the bytes before it returns.
                        while ((len = is.read(buffer)) > 0) {
                            mCb.onDownloadProgressUpdated(buffer, len, contentLength);
                            actualLength += len;
                        }
                        // A length mismatch is reported as 700; if the server gives no length,
                        // getContentLength is negative and the check is skipped.
                        if (contentLength >= 0 && actualLength != contentLength) {
                            // For example, a declared length of 10000 read as 4096+4096+1808 keeps
                            // 200, but a stream that ends after 8192 bytes gives 700.
                            statusCode = 700;
                        }
                        break;
                    }
                    case HttpStatus.SC_FORBIDDEN:
                        // 403 maps to 2276; every other non-200 status maps to 700.
                        statusCode = 2276;
                        break;
                    default:
                        statusCode = 700;
                        break;
                }
            } catch (ClientProtocolException e) {
                Log.e(TAG, "ClientProtocolException---" + e.toString());
                // The reported codes are 701 for a protocol error, 600 for an I/O error and 700
                // for an illegal state.
                statusCode = 701;
            } catch (IOException e) {
                Log.e(TAG, "IOException---" + e.toString());
                statusCode = 600;
            } catch (IllegalStateException e) {
                Log.e(TAG, "IllegalStateException---" + e.toString());
                statusCode = 700;
            } finally {
                // Closes pooled connections that have been idle for more than 180 seconds.
                mHttpClient.getConnectionManager().closeIdleConnections(180,
                        TimeUnit.SECONDS);
                Log.d(TAG, "download complete: downloaded length: ["
                        + actualLength + "], file length: [" + contentLength +"];");
                // Only an IOException yields 600; such failures are retried a few times
                if (statusCode == 600 && mRetyTimes < 3 && !mForceStop) {
                    Log.w(TAG, "Retry ... ");
                    // For example, three IOExceptions followed by a success give three onRetry
                    // calls and a final 200; a fourth IOException reports 600.
                    mRetyTimes++;
                    mCb.onRetry();
                    // The inner call delivers the completion callback, so this frame returns
                    // without one; the same request object is executed again.
                    run();
                    return;
                }
                removeDownloadRequest(this);
                mCb.onDownloadCompleted(statusCode);
            }

        }

    }

    public interface DownloadResponseCallback {
        public abstract void onResponse(Header[] headers);

        public abstract void onDownloadProgressUpdated(byte[] buffer,
                int length, long contentLength);

        public abstract void onDownloadCompleted(int status);

        public abstract void onRetry();
    }

    protected GTHttpDownloader() {
    }

    public synchronized static GTHttpDownloader getInstance() {
        if (null == sGTHttpDownloader) {
            sGTHttpDownloader = new GTHttpDownloader();
        }
        return sGTHttpDownloader;
    }

    public Future<?> excuteGetToDownLoad(String url,
            DownloadResponseCallback callback) {
        HttpRequestBase request = createHttpGet(url);
        return excuteHttpMethodToDownLoad(request, callback);
    }

    public Future<?> excutePostToDownLoad(String url, String jsonData,
            DownloadResponseCallback callback) {
        HttpRequestBase request = createHttpPost(url, jsonData);
        return excuteHttpMethodToDownLoad(request, callback);
    }

    /**
     * Public entry point for a prebuilt request; with a null callback nothing is scheduled and
     * null is returned.
     */
    public Future<?> excuteHttpMethodToDownLoad(HttpRequestBase request,
            DownloadResponseCallback callback) {
        Future<?> task = null;
        if (callback == null) {
            Log.w(TAG, "Download response call back can not be null!");
        } else {
            HttpDownloadRunnable hrr = new HttpDownloadRunnable(request, callback);
            task = mTaskPool.executeDownloadTask(hrr);
            addNewTask(task);
        }
        return task;
    }

    private void addDownloadRequest(HttpDownloadRunnable r) {
        synchronized (runningDownloadList) {
            if (!runningDownloadList.contains(r)) {
                runningDownloadList.add(r);
            }
        }
    }

    private void removeDownloadRequest(HttpDownloadRunnable r) {
        synchronized (runningDownloadList) {
            if (runningDownloadList.contains(r)) {
                runningDownloadList.remove(r);
            }
        }
    }

    public void abortAllRequests() {
        synchronized (runningDownloadList) {
            // Aborts downloads from the end of the list back to the start, then clears the list; a
            // download that finishes afterwards finds nothing to remove.
            for (int i = runningDownloadList.size() - 1; i >= 0; i--) {
                HttpDownloadRunnable r = runningDownloadList.get(i);
                if (r != null) {
                    r.abortRequest();
                }
            }
            runningDownloadList.clear();
        }
    }

    @Override
    public void shutdown() {
        super.shutdown();
        // Clearing the static reference lets the next getInstance create a new downloader.
        sGTHttpDownloader = null;
    }

}
