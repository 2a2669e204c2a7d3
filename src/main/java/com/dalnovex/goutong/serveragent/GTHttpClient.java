/*
 * Runs HTTP GET, POST and DELETE requests on a shared task pool and passes each scheduled
 * request's status code and UTF-8 body to its ResponseCallback once. Each request is wrapped in an
 * HttpRequestRunnable, which registers itself in runningRequestList while running, retries on I/O
 * failures and 503 replies, and unregisters before calling back. abortAllRequests walks that list
 * to stop every registered request, and shutdown drops the singleton so getInstance builds a new
 * one.
 */
package com.dalnovex.goutong.serveragent;

import android.util.Log;

import java.io.IOException;
import java.util.ArrayList;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.apache.http.HttpResponse;
import org.apache.http.ParseException;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.util.EntityUtils;

public class GTHttpClient extends GTHttpBase {
    private final static String TAG = "GTHttpClient";
    private static GTHttpClient sGTHttpClient = null;

    /**
     * Requests currently running, guarded by synchronizing on the list itself.
     */
    private ArrayList<HttpRequestRunnable> runningRequestList = new ArrayList<HttpRequestRunnable>();

    /**
     * The contains check means a retry re-entering run() adds no second entry.
     */
    private void addRequest(HttpRequestRunnable r) {
        synchronized (runningRequestList) {
            if (!runningRequestList.contains(r)) {
                runningRequestList.add(r);
            }
        }
    }

    /**
     * Removing an entry that is absent, such as after abortAllRequests cleared the list, does
     * nothing.
     */
    private void removeRequest(HttpRequestRunnable r) {
        synchronized (runningRequestList) {
            if (runningRequestList.contains(r)) {
                runningRequestList.remove(r);
            }
        }
    }

    class HttpRequestRunnable implements Runnable {

        private HttpRequestBase mHttpRequest;
        private ResponseCallback mCb;

        /**
         * The I/O and 503 counters are kept separately and persist across recursive run() calls;
         * each stops retrying once it reaches 4, so each cause allows up to three retries.
         */
        private int mRetryTimesByIO = 0;
        private int mRetryTimesBy503 = 0;
        private int mWaitTimeToTry = 0;

        /**
         * Checked before each retry, so an aborted request reports back instead of starting again.
         */
        private boolean mForceStop = false;

        public HttpRequestRunnable(HttpRequestBase request, ResponseCallback cb) {
            mHttpRequest = request;
            mCb = cb;
        }

        /**
         * notify wakes a run() that is waiting out a 503 delay, so it reaches the mForceStop check
         * at once instead of after the full wait.
         */
        public void abortRequest() {
            Log.d(TAG, "abort http request");
            mForceStop = true;
            mHttpRequest.abort();
            synchronized (this) {
                notify();
            }
        }

        @Override
        public void run() {
            addRequest(this);
            // Reset on every attempt so an I/O retry after a 503 retry does not inherit the
            // earlier wait.
            mWaitTimeToTry = 0;
            int statusCode = -1;
            String resMsg = null;
            boolean bIsNeedRetry = false;
            try {
                Log.d(TAG, "Begin request");
                HttpResponse response = mHttpClient.execute(mHttpRequest);
                statusCode = response.getStatusLine().getStatusCode();
                resMsg = EntityUtils.toString(response.getEntity(), "UTF-8");
            } catch (ClientProtocolException e) {
                Log.e(TAG, "ClientProtocolException---" + e.toString());
            } catch (ParseException e) {
                Log.e(TAG, "ParseException---" + e.toString());
            } catch (IOException e) {
                Log.e(TAG, "IOException---" + e.toString());
                // 600 marks a transport failure that has no HTTP status.
                statusCode = 600;
                mRetryTimesByIO++;
                bIsNeedRetry = true;
            } finally {
                Log.d(TAG, "Response status: " + statusCode);
                Log.d(TAG, "Response: " + resMsg);
                if (statusCode == 503) {
                    bIsNeedRetry = true;
                    /**
                     * 服务器繁忙，等待时间随重试次数递增：5 10 15 秒
                     */
                    mRetryTimesBy503++;
                    // For example, the third 503 in a row gives a 15000 ms wait; the fourth makes
                    // the counter 4, so there is no retry and the callback receives 503.
                    mWaitTimeToTry = 5000 * mRetryTimesBy503;
                }
                mHttpClient.getConnectionManager().closeIdleConnections(
                        180, TimeUnit.SECONDS);

                boolean bIsContinueToTry = !(mRetryTimesBy503 >= 4 || mRetryTimesByIO >= 4);
                if (bIsNeedRetry && bIsContinueToTry && !mForceStop) {
                    Log.w(TAG, "Retry ... ");
                    if (mWaitTimeToTry > 0) {
                        Log.w(TAG, "Retry  after  " + mWaitTimeToTry / 1000
                                + " seconds");
                        try {
                            synchronized (this) {
                                wait(mWaitTimeToTry);
                            }
                        } catch (InterruptedException e) {
                            Log.d(TAG, e.toString());
                        }
                    }
                    if (!mForceStop) {
                        // Retries on the same thread with the same request object; the two
                        // counters bound this to at most six retries in total.
                        run();
                    } else {
                        removeRequest(this);
                        mCb.onResponse(statusCode, resMsg);
                    }
                } else {
                    removeRequest(this);
                    mCb.onResponse(statusCode, resMsg);
                }
            }
        }

    }

    private GTHttpClient() {
    }

    /**
     * Lazily creates the shared instance; synchronized so concurrent first calls get the same
     * object.
     */
    public synchronized static GTHttpClient getInstance() {
        if (null == sGTHttpClient) {
            sGTHttpClient = new GTHttpClient();
        }
        return sGTHttpClient;
    }

    /**
     * With a null request or callback nothing is scheduled and null is returned, so callers must
     * check the Future.
     */
    private Future<?> executeHttpRequest(HttpRequestBase request,
            ResponseCallback cb) {
        Future<?> task = null;
        if (request == null || cb == null) {
            Log.d(TAG, "HttpRequest and ResponseCallback can not be null");
        } else {
            HttpRequestRunnable hrr = new HttpRequestRunnable(request, cb);
            task = mTaskPool.executeNetWorkTask(hrr);
            addNewTask(task);
        }
        return task;
    }

    public Future<?> executeGetRequest(String url, ResponseCallback callback) {
        Log.d(TAG, "url:" + url);
        return executeHttpRequest(createHttpGet(url), callback);
    }

    public Future<?> executePostRequest(String url, String jsonData,
            ResponseCallback callback) {
        Log.d(TAG, "url:" + url);
        Log.d(TAG, "entityString length:" + (jsonData == null ? 0 : jsonData.length()));
        return executeHttpRequest(createHttpPost(url, jsonData), callback);
    }

    public Future<?> executeDeleteRequest(String url, String jsonData,
            ResponseCallback callback) {
        return executeHttpRequest(createHttpDelete(url, jsonData), callback);
    }

    public void abortAllRequests() {
        synchronized (runningRequestList) {
            // Aborts every registered request and then clears the list.
            for (int i = runningRequestList.size() - 1; i >= 0; i--) {
                HttpRequestRunnable r = runningRequestList.get(i);
                if (r != null) {
                    r.abortRequest();
                }
            }
            runningRequestList.clear();
        }
    }

    @Override
    public void shutdown() {
        super.shutdown();
        // Clearing the static reference lets the next getInstance create a new client.
        sGTHttpClient = null;
    }

    public interface ResponseCallback {
        public abstract void onResponse(int status, String returnJsonData);
    }
}
