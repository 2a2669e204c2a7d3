package com.dalnovex.goutong.utils;

import com.dalnovex.goutong.net.MyHttpException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Posts one request envelope, {"head":..,"body":..}, to url + transCode and returns the reply's
 * text. The head carries the trans code and the ticket, as BaseAgent's head does.
 */
public class HttpUtils {
	private static final String TAG = "HttpUtils";
	private static final int CONNECT_TIMEOUT = 10000;
	private static final int READ_TIMEOUT = 30000;

	/**
	 * Null or empty head and body are sent as {}. Fails with PROTOCOL_EXCEPTION on bad head JSON
	 * or a non-200 status, TIME_OUT on a socket timeout, and IO_EXCEPTION on any other I/O error.
	 */
	public static String doPost(String url, String transCode, String headJson, String bodyJson)
			throws MyHttpException {
		String request;
		try {
			JSONObject head = new JSONObject(headJson == null || headJson.length() == 0 ? "{}" : headJson);
			// These keys are put after parsing, so they replace any same keys passed in headJson.
			head.put("transCode", transCode);
			head.put("appid", "YOUR_APP_ID");
			head.put("version", "2.0");
			// A null ticket goes out as an empty string, so the key is always present.
			head.put("accessTicket", Constants.accessTicket == null ? "" : Constants.accessTicket);
			// The body is pasted in as text and never parsed, so it must already be valid JSON.
			request = Constants.POST_HEAD + head.toString() + Constants.POST_BODY
					+ (bodyJson == null || bodyJson.length() == 0 ? "{}" : bodyJson) + Constants.POST_END;
		} catch (JSONException e) {
			throw new MyHttpException(MyHttpException.PROTOCOL_EXCEPTION);
		}
		LogUtil.logD(TAG, transCode + " " + request);
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) new URL(url + transCode).openConnection();
			conn.setConnectTimeout(CONNECT_TIMEOUT);
			conn.setReadTimeout(READ_TIMEOUT);
			conn.setDoOutput(true);
			conn.setRequestMethod("POST");
			conn.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
			byte[] data = request.getBytes("UTF-8");
			// The length is in UTF-8 bytes, not chars. For example, one Chinese character counts
			// as 3.
			conn.setFixedLengthStreamingMode(data.length);
			OutputStream out = conn.getOutputStream();
			out.write(data);
			out.close();
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				throw new MyHttpException(MyHttpException.PROTOCOL_EXCEPTION);
			}
			InputStream in = conn.getInputStream();
			ByteArrayOutputStream reply = new ByteArrayOutputStream();
			byte[] buf = new byte[4096];
			int n;
			while ((n = in.read(buf)) != -1) {
				reply.write(buf, 0, n);
			}
			in.close();
			return reply.toString("UTF-8");
		} catch (SocketTimeoutException e) {
			throw new MyHttpException(MyHttpException.TIME_OUT);
		} catch (IOException e) {
			LogUtil.logE(TAG, String.valueOf(e));
			throw new MyHttpException(MyHttpException.IO_EXCEPTION);
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
	}
}
