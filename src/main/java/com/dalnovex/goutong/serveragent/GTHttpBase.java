/*
 * Builds one pooled Apache HttpClient for subclasses, along with helpers that create GET, POST and
 * DELETE requests and track running tasks. The constructor sets timeouts and connection limits,
 * registers https on 443 with NoVerificationFactory and http on 80, and takes the shared
 * GTThreadsPool. Futures recorded through addNewTask are pruned of finished ones on each call, and
 * cancelAllTasks cancels the rest. shutdown closes the connections, cancels the tasks and sets the
 * task list and pool to null, after which the task methods do nothing.
 */
package com.dalnovex.goutong.serveragent;

import android.util.Log;

import com.dalnovex.goutong.utils.GTServerConfig;
import com.dalnovex.goutong.utils.GTThreadsPool;

import java.io.IOException;
import java.net.Socket;
import java.net.UnknownHostException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.concurrent.Future;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;

import org.apache.http.HttpVersion;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.params.ConnManagerParams;
import org.apache.http.conn.params.ConnPerRouteBean;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.HTTP;

/**
 * GTHttpBase
 */
public abstract class GTHttpBase {

	private final String TAG = "GTHttpBase";
	private static final String HTTPS_TYPE = "https";
	private static final String HTTP_TYPE = "http";
	private static final String PROTOCOL_STRING = "TLS";
	private static final int HTTPS_PORT = 443;
	private static final int PORT = 80;
	/**
	 * All three timeouts are in milliseconds: 30 s for reading, 10 s for connecting and 150 s to
	 * wait for a free pooled connection.
	 */
	private static final int REQUEST_TIMEOUT = 30000;// 读取数据的超时时间
	private static final int CONNECT_SERVER_TIMEOUT = 10000;// 连接超时
	private static final int GET_CONNECTION_TIMEOUT = 150000;// 从连接管理器获取连接的超时时间
	protected static final int RETRY_INTERVAL = 5000;
	protected static final int MAX_RETRY_TIMES = 3;
	private static final String CONTENT_TYPE_JSON = "application/json";
	public static final int REQUEST_EXCEPTION = -1;
	/**
	 * Both limits are 5, so a single host can use the whole pool; a sixth concurrent request waits
	 * for up to GET_CONNECTION_TIMEOUT.
	 */
	private static final int MAX_TOTAL_CONNECTIONS = 5;
	private static final int MAX_ROUTE_CONNECTIONS = 5;
	protected static final int IDLE_TIMEOUT = 180;

	protected HttpClient mHttpClient;
	protected GTThreadsPool mTaskPool;
	/**
	 * Guarded by its own lock, and set to null by shutdown, which is why the task methods check it
	 * first.
	 */
	protected ArrayList<Future<?>> mTasks;

	/**
	 * 构造函数，初始化http client
	 */
	protected GTHttpBase() {
		HttpParams httpParams = new BasicHttpParams();
		ConnManagerParams.setTimeout(httpParams, GET_CONNECTION_TIMEOUT);
		ConnManagerParams.setMaxTotalConnections(httpParams, MAX_TOTAL_CONNECTIONS);
		// 路由连接个数最大值
		ConnPerRouteBean connPerRouteBean = new ConnPerRouteBean(MAX_ROUTE_CONNECTIONS);
		ConnManagerParams.setMaxConnectionsPerRoute(httpParams, connPerRouteBean);

		HttpProtocolParams.setVersion(httpParams, HttpVersion.HTTP_1_1);
		HttpProtocolParams.setContentCharset(httpParams, HTTP.UTF_8);
		// Requests with a body send Expect: 100-continue and wait for the server's interim reply
		// before sending the body.
		HttpProtocolParams.setUseExpectContinue(httpParams, true);
		
		//链接超时和请求超时
		HttpConnectionParams.setConnectionTimeout(httpParams, CONNECT_SERVER_TIMEOUT);
		HttpConnectionParams.setSoTimeout(httpParams, REQUEST_TIMEOUT);

		String url = GTServerConfig.PRODUCTION_HTTP_SERVER;// 网址
		SchemeRegistry schemeRegistry = new SchemeRegistry();
		try {
			// An empty key store of the default type is loaded from a null stream only to satisfy
			// the superclass constructor; handshakes use sslContext instead.
			KeyStore localTrustStore = KeyStore.getInstance(KeyStore.getDefaultType());
			localTrustStore.load(null, null);
			SSLSocketFactory sslSf = new NoVerificationFactory(localTrustStore);
			sslSf.setHostnameVerifier(SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER);
			// If any exception below is thrown, only the http scheme is registered, and https URLs
			// then fail when a request runs.
			schemeRegistry.register(new Scheme(HTTPS_TYPE, sslSf, HTTPS_PORT));
		} catch (KeyManagementException e) {
			Log.w(TAG, "Register scheme error: " + e);
		} catch (UnrecoverableKeyException e) {
			Log.w(TAG, "Register scheme error: " + e);
		} catch (KeyStoreException e) {
			Log.w(TAG, "Register scheme error: " + e);
		} catch (NoSuchAlgorithmException e) {
			Log.w(TAG, "Register scheme error: " + e);
		} catch (CertificateException e) {
			Log.w(TAG, "Register scheme error: " + e);
		} catch (IOException e) {
			Log.w(TAG, "Register scheme error: " + e);
		}
		schemeRegistry.register(new Scheme(HTTP_TYPE, PlainSocketFactory.getSocketFactory(), PORT));

		// 创建一个线程安全的HTTP连接池
		ClientConnectionManager connManager = new ThreadSafeClientConnManager(httpParams,
				schemeRegistry);
		// 使用线程安全的连接管理来创建HttpClient
		mHttpClient = new DefaultHttpClient(connManager, httpParams);
		mTaskPool = GTThreadsPool.getInstanse();
		mTasks = new ArrayList<Future<?>>();
	}

	private boolean isHttpsServer(String url) {
		return url.startsWith(HTTPS_TYPE);
	}

	/**
	 * 添加任务并清理已结束的任务
	 * @param future
	 */
	protected void addNewTask(Future<?> future) {
		// Pruning happens on every call, even when future is null; the index-- keeps the position
		// after a removal, so [done, running] removes index 0 and then checks running at index 0.
		if (mTasks != null) {
			synchronized (mTasks) {
				if (future != null) {
					mTasks.add(future);
				}
				//移除已经取消或者完成的任务
				for (int index = 0; index < mTasks.size(); index++) {
					Future<?> task = mTasks.get(index);
					if (task.isCancelled() || task.isDone()) {
						mTasks.remove(index);
						index--;
					}
				}
				Log.d(TAG, "cache size: " + mTasks.size());
			}
		}
	}

	/**
	 * 取消所有任务
	 */
	public void cancelAllTasks() {
		// Does nothing after shutdown, because both fields are then null.
		if ((mTasks != null) && (mTaskPool != null)) {
			synchronized (mTasks) {
				mTaskPool.cancel(mTasks);
				mTasks.clear();
			}
		}
	}

	/**
	 * 创建DELETE请求
	 * 
	 * @param url
	 * @param body
	 * @return
	 */
	protected HttpDeleteWithEntity createHttpDelete(String url, String body) {
		HttpDeleteWithEntity httpReq = null;
		// An empty URL gives a null request, which callers must handle.
		if ((url == null) || ("".equals(url))) {
			Log.e(TAG, "The request url is empty!");
			return httpReq;
		}
		String encodedUrl = url.replaceAll(" ", "%20");
		httpReq = new HttpDeleteWithEntity(encodedUrl);
		StringEntity stringEntity = null;
		try {
			// The body bytes are encoded as UTF-8, as in createHttpPost.
			if (body != null) {
				stringEntity = new StringEntity(body, HTTP.UTF_8);
			}
		} catch (java.nio.charset.UnsupportedCharsetException e) {
			Log.e(TAG, "Delete failed: " + e);
			e.printStackTrace();
		}
		if (stringEntity != null) {
			stringEntity.setContentEncoding(HTTP.UTF_8);
			stringEntity.setContentType(CONTENT_TYPE_JSON);
			httpReq.setEntity(stringEntity);
		}
		return httpReq;
	}

	/**
	 * 创建GET请求
	 * 
	 * @param url
	 * @return
	 */
	protected HttpGet createHttpGet(String url) {
		HttpGet httpReq = null;
		if ((url == null) || ("".equals(url))) {
			Log.e(TAG, "The request url is empty!");
			return httpReq;
		}
		String encodedUrl = url.replaceAll(" ", "%20");
		httpReq = new HttpGet(encodedUrl);
		return httpReq;
	}

	/**
	 * 创建POST请求
	 * 
	 * @param url
	 * @param body
	 * @return
	 */
	protected HttpPost createHttpPost(String url, String body) {
		HttpPost httpReq = null;
		if ((url == null) || ("".equals(url))) {
			Log.e(TAG, "The request url is empty!");
			return httpReq;
		}
		// POST needs a body: a null body returns a null request.
		if (body == null) {
			Log.e(TAG, "The request entity is empty!");
			return httpReq;
		}
		url = url.replaceAll(" ", "%20");
		httpReq = new HttpPost(url);
		StringEntity stringEntity = null;
		try {
			stringEntity = new StringEntity(body, "UTF-8");
		} catch (java.nio.charset.UnsupportedCharsetException e) {
			e.printStackTrace();
		}
		if (stringEntity != null) {
			stringEntity.setContentEncoding(HTTP.UTF_8);
			stringEntity.setContentType(CONTENT_TYPE_JSON);
			httpReq.setEntity(stringEntity);
		}
		return httpReq;
	}

	/**
	 * Connections are closed before the tasks are cancelled; mHttpClient is not rebuilt here.
	 */
	protected void shutdown() {
		// 关闭所有的连接
		mHttpClient.getConnectionManager().shutdown();
		// 取消所有任务
		cancelAllTasks();
		mTasks = null;
		mTaskPool = null;
	}

	/**
	 * Sockets come from sslContext, set up with the platform's default key and trust managers, and
	 * layered sockets are then checked by the hostname verifier set on this factory.
	 */
	public class NoVerificationFactory extends SSLSocketFactory {

		/**
		 * Initialised after super() and before the constructor body; a missing TLS provider throws
		 * the NoSuchAlgorithmException that the constructor declares.
		 */
		SSLContext sslContext = SSLContext.getInstance(PROTOCOL_STRING);

		public NoVerificationFactory(KeyStore truststore)
				throws NoSuchAlgorithmException, KeyManagementException, KeyStoreException,
				UnrecoverableKeyException {
			super(truststore);

			// 使用系统默认的证书校验
			sslContext.init(null, null, null);

		}

		@Override
		public Socket createSocket() throws IOException {
			// Returns an unconnected socket; sockets layered on an existing connection go through
			// the method below.
			return sslContext.getSocketFactory().createSocket();
		}

		@Override
		public Socket createSocket(Socket socket, String host, int port, boolean autoClose)
				throws IOException, UnknownHostException {
			SSLSocket sslSocket = (SSLSocket) sslContext.getSocketFactory().createSocket(socket,
					host, port, autoClose);
			// verify throws on a host mismatch, so the socket is never returned in that case.
			getHostnameVerifier().verify(host, sslSocket);
			return sslSocket;
		}

	}

}
