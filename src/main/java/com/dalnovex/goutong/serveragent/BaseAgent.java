/*
 * Sends signed JSON requests on behalf of concrete agents and turns HTTP replies into an error
 * code plus a JSON object handed to a callback. A subclass sets mRestCreator, whose
 * createRequestStr builds the URL and request string for a deal type and whose parseResponseStr
 * reads a 200 reply. sendHttpRequest wraps that string with a signed header object and hands it to
 * the shared GTHttpClient. Failures go through parseError, and callAgentCallback reports each
 * outcome to the caller before the static invalid-token listeners are told about code 2276.
 * Download requests take a similar route through GTHttpDownloader and take the file name from the
 * Content-Disposition header.
 */
package com.dalnovex.goutong.serveragent;

import android.content.ContentValues;
import android.util.Base64;
import android.util.Log;

import com.dalnovex.goutong.utils.Constants;
import com.dalnovex.goutong.utils.DataUtil;
import com.google.gson.Gson;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * BaseAgent
 */
public abstract class BaseAgent {
	public static final String TAG = "BaseAgent";
	/**
	 * Separator used by convertToJsonArray, so a parameter like "1,2,3" becomes three array items.
	 */
	public static final String SPLITCHAR = ",";

	/**
	 * Must be set by the subclass before sending; sendHttpRequest reports 702 when it is null.
	 */
	protected RestCreator mRestCreator;
	/**
	 * Static, so it is shared by every agent instance; each access in this class locks on the list
	 * itself, so registration and the notification loop never interleave.
	 */
	public static ArrayList<InvalidTokenListener> sInvalidTokenListeners = new ArrayList<BaseAgent.InvalidTokenListener>();

	/**
	 * 数据类型
	 */
	protected enum DataType {
		/**
		 * Chooses the cast used by setJSONRequestField and the parser used by convertToJsonArray.
		 */
		dtInt, dtLong, dtDouble, dtBoolean, dtString, dtObject
	}

	/**
	 * 请求方法
	 */
	protected enum HttpMethod {
		GET, POST, DELETE
	}

	protected BaseAgent() {
	}

	/**
	 * 注册失效令牌回调
	 * 
	 * @param listener
	 */
	public static void registerInvalidTokenListener(InvalidTokenListener listener) {
		// Null listeners are ignored and a listener already present is not added again, so each
		// one is called once per 2276 code.
		if (listener != null) {
			synchronized (sInvalidTokenListeners) {
				if (!sInvalidTokenListeners.contains(listener)) {
					sInvalidTokenListeners.add(listener);
				}
			}
		}
	}

	/**
	 * 注销失效令牌回调
	 * 
	 * @param listener
	 */
	public static void unRegisterInvalidTokenListener(InvalidTokenListener listener) {
		if (listener != null) {
			synchronized (sInvalidTokenListeners) {
				if (sInvalidTokenListeners.contains(listener)) {
					sInvalidTokenListeners.remove(listener);
				}
			}
		}
	}

	/**
	 * 发送GET请求
	 * 
	 * @param inParams
	 *            输入参数
	 * @param cb
	 *            回调对象
	 * @param dealType
	 *            处理类型
	 */
	protected void sendGetRequest(ContentValues inParams, AgentCallback cb, int dealType) {
		// dealType is passed through to RestCreator, which uses it to pick the URL and body for
		// the call.
		sendHttpRequest(inParams, HttpMethod.GET, cb, dealType);
	}

	/**
	 * 发送DELETE请求
	 * 
	 * @param inParams
	 *            输入参数
	 * @param cb
	 *            回调对象
	 * @param dealType
	 *            处理类型
	 */
	protected void sendDeleteRequest(ContentValues inParams, AgentCallback cb, int dealType) {
		sendHttpRequest(inParams, HttpMethod.DELETE, cb, dealType);
	}

	/**
	 * 发送POST请求
	 * 
	 * @param inParams
	 *            输入参数
	 * @param cb
	 *            回调对象
	 * @param dealType
	 *            处理类型
	 */
	protected void sendPostRequest(ContentValues inParams, AgentCallback cb, int dealType) {
		sendHttpRequest(inParams, HttpMethod.POST, cb, dealType);
	}

	/**
	 * 发送HTTP请求
	 * 
	 * @param inParams
	 *            输入参数
	 * @param method
	 *            请求方法
	 * @param cb
	 *            回调对象
	 * @param dealType
	 *            处理类型
	 */
	private void sendHttpRequest(final ContentValues inParams, HttpMethod method,
			final AgentCallback cb, final int dealType) {
		GTHttpClient httpClient = GTHttpClient.getInstance();
		// A missing client or creator is reported as 702 right away on the calling thread, not
		// through the HTTP response callback.
		if ((httpClient == null) || (mRestCreator == null)) {
			Log.e(TAG, "Agent error.");
			callAgentCallback(cb, 702, null);
			return;
		}
		// The map carries the URL under RestCreator.URL and the body under RestCreator.REQEST_STR;
		// null means the input parameters were rejected.
		HashMap<String, String> map = mRestCreator.createRequestStr(inParams, dealType);
		if (map == null) {
			Log.e(TAG, "Agent error: request parameter is invalid.");
			callAgentCallback(cb, 702, null);
			return;
		}
		String url = map.get(RestCreator.URL);
		String requestStr = map.get(RestCreator.REQEST_STR);

		Gson gson = new Gson();
		HashMap<String, String> headParam = new HashMap<String, String>();
		try {
			// The signature covers requestStr only; if signing throws, the request still goes out,
			// just without a "sign" header entry.
			headParam.put("sign", DataUtil.signRequest("YOUR_APP_ID", requestStr, "YOUR_APP_SECRET"));
		} catch (Exception e) {
			e.printStackTrace();
		}
		headParam.put("appid", "YOUR_APP_ID");
		headParam.put("version", "2.0");
		// Read from Constants on every call, so a new ticket applies from the next request on.
		headParam.put("accessTicket", Constants.accessTicket);
		// The sent text is POST_HEAD, then the header map as JSON, then POST_BODY, the request
		// string and POST_END.
		StringBuffer jsonData = new StringBuffer();
		jsonData.append(Constants.POST_HEAD);
		jsonData.append(gson.toJson(headParam));
		jsonData.append(Constants.POST_BODY);
		jsonData.append(requestStr);
		jsonData.append(Constants.POST_END);

		GTHttpClient.ResponseCallback rc = new GTHttpClient.ResponseCallback() {
			@Override
			public void onResponse(int statusCode, String responseStr) {
				JSONObject retObj = null;
				// On 200 the code handed on stays 200, not 0; an empty body or a parse failure
				// gives the callback 200 with a null object.
				int errorCode = statusCode;
				// 返回状态码为200的，为成功
				if (200 == statusCode) {
					if ((responseStr != null) && (!"".equals(responseStr))) {
						retObj = mRestCreator.parseResponseStr(responseStr, dealType);
					}
				} else {
					// Any status other than 200 is mapped by parseError, and no object is parsed.
					errorCode = parseError(statusCode, responseStr);
				}
				callAgentCallback(cb, errorCode, retObj);
			}
		};
		// GET sends only the URL, so the wrapped body built above is used only by POST and DELETE.
		if (HttpMethod.DELETE == method) {
			httpClient.executeDeleteRequest(url, jsonData.toString(), rc);
		} else if (HttpMethod.POST == method) {
			httpClient.executePostRequest(url, jsonData.toString(), rc);
		} else if (HttpMethod.GET == method) {
			httpClient.executeGetRequest(url, rc);
		} else {
			Log.e(TAG, "Unsupported HTTP method: " + method);
		}
	}

	/**
	 * 解析错误码
	 * 
	 * @param statusCode
	 *            状态码
	 * @param errorStr
	 *            错误详情
	 * @return 返回合适的错误码
	 */
	protected int parseError(int statusCode, String errorStr) {
		// Each branch overwrites the initial 0: 404 gives 701, 503 gives 700, 403 gives 2276
		// (which later fires the invalid-token listeners), and other statuses read the body's
		// errCode.
		int errorCode = 0;
		String message = "";
		// 返回状态码为404的，为服务未找到
		if (404 == statusCode) {
			errorCode = 701;
		}
		// 服务器未开启
		else if (503 == statusCode) {
			errorCode = 700;
		} else if (403 == statusCode) {
			errorCode = 2276;
		}
		// 返回状态码为其它的的，为错误返回
		else {
			if ((errorStr != null) && (!"".equals(errorStr))) {
				try {
					// For example, status 500 with {"errCode":1001,"errMsg":"x"} returns 1001; if
					// errMsg is missing, getString throws after errCode was read and the result
					// becomes 702.
					JSONObject retObj = new JSONObject(errorStr);
					errorCode = retObj.getInt("errCode");
					message = retObj.getString("errMsg");
				} catch (JSONException e) {
					e.printStackTrace();
					errorCode = 702;
				}
			} else {
				// 其它
				errorCode = 702;
			}
		}
		Log.e(TAG, "Agent error: code [" + errorCode + "], message: [" + message + "]");
		return errorCode;
	}

	/**
	 * callAgentCallback
	 * 
	 * @param cb
	 *            回调函数
	 * @param errCode
	 *            错误码
	 * @param retObj
	 *            回调参数
	 */
	private void callAgentCallback(AgentCallback cb, int errCode, JSONObject retObj) {
		// Runs even without a callback, so a 2276 still reaches the listeners; the caller's
		// callback is always notified before them.
		if (cb != null) {
			cb.onObjectReceived(errCode, retObj);
		}
		checkInvalidToken(errCode);
	}

	private void checkInvalidToken(int errCode) {
		// Listeners run while the list lock is held, on whichever thread delivered the response.
		if (2276 == errCode) {
			synchronized (sInvalidTokenListeners) {
				for (InvalidTokenListener l : sInvalidTokenListeners) {
					if (l != null) {
						l.onInvalidToken();
					}
				}
			}
		}
	}

	/**
	 * 添加属性值到JSONObject中
	 * 
	 * @param inParams
	 *            输入参数
	 * @param name
	 *            名称
	 * @param outObj
	 *            JSONObject对象
	 * @param required
	 *            是否必填
	 * @param dt
	 *            数据类型
	 * @throws RequestInvalidException
	 *             请求异常
	 * @throws JSONException
	 *             JSON异常
	 */
	protected void setJSONRequestField(ContentValues inParams, String name, JSONObject outObj,
			boolean required, DataType dt) throws RequestInvalidException, JSONException {
		// Null inputs, a null value or an absent key throw only when the field is required;
		// otherwise nothing is added to outObj.
		String msg = "RequestInvalidException Invalid parameters:" + name;
		if ((inParams == null) || (outObj == null)) {
			if (required) {
				throw new RequestInvalidException(msg);
			} else {
				return;
			}
		}
		if (inParams.containsKey(name)) {
			Object value = inParams.get(name);
			if (value == null) {
				if (required) {
					throw new RequestInvalidException(msg);
				} else {
					return;
				}
			}
			try {
				// The value must be exactly the boxed type named by dt; for example, a Long stored
				// for a dtInt field fails the cast and is rethrown as RequestInvalidException.
				switch (dt) {
					case dtInt:
						outObj.put(name, ((Integer) value).intValue());
						break;
					case dtLong:
						outObj.put(name, ((Long) value).longValue());
						break;
					case dtBoolean:
						outObj.put(name, ((Boolean) value).booleanValue());
						break;
					case dtDouble:
						outObj.put(name, ((Double) value).doubleValue());
						break;
					case dtString:
						// dtString accepts any stored type through toString, so 5 becomes "5".
						outObj.put(name, value.toString());
						break;
					case dtObject:
						outObj.put(name, value);
						break;
				}
			} catch (ClassCastException e) {
				throw new RequestInvalidException(msg);
			}
		} else if (required) {
			Log.e(TAG, "Error,the requested field is empty:" + name);
			throw new RequestInvalidException(msg);
		}
	}

	/**
	 * 添加JsonArray到JSONObject中
	 * 
	 * @param inParams
	 *            输入参数
	 * @param name
	 *            名称
	 * @param dt
	 *            数据类型
	 * @throws JSONException
	 *             JSON异常
	 */
	protected JSONObject setJsonArrayRequestField(ContentValues inParams, String name, DataType dt)
			throws JSONException {
		// Returns null only for null inParams; an absent key still yields {name: []}.
		if (inParams == null) {
			return null;
		}
		JSONArray ja = new JSONArray();
		if (inParams.containsKey(name)) {
			// getAsString turns the stored value into text, which is then split on SPLITCHAR.
			String str = inParams.getAsString(name);
			ja = mRestCreator.convertToJsonArray(str, dt);
		}
		JSONObject jo = new JSONObject();
		jo.put(name, ja);
		return jo;
	}

	/**
	 * 回调接口
	 */
	public interface AgentCallback {
		/**
		 * 接收对象后回调
		 * 
		 * @param errCode
		 *            错误码
		 * @param retObj
		 *            返回结果
		 */
		void onObjectReceived(int errCode, JSONObject retObj);
	}

	/**
	 * 回调接口
	 */
	public interface InvalidTokenListener {
		/**
		 * 令牌失效回调
		 */
		void onInvalidToken();
	}

	/**
	 * 下载回调接口
	 */
	public interface DownloadCallback {
		/**
		 * 下载进度回调
		 * 
		 * @param data
		 *            数据
		 * @param offset
		 *            偏移量
		 * @param totalLen
		 *            总长度
		 */
		void onDownloadProgressUpdated(byte[] data, int offset, long totalLen);

		/**
		 * 下载完成回调
		 * 
		 * @param errCode
		 *            错误码
		 * @param fileName
		 *            文件名
		 */
		void onDownloadCompleted(int errCode, String fileName);

		/**
		 * 重试回调
		 */
		void onRetry();
	}

	/**
	 * RestCreator
	 */
	protected abstract class RestCreator {
		/**
		 * Keys of the map returned by createRequestStr, read back by sendHttpRequest and the
		 * download methods.
		 */
		protected static final String URL = "url";
		protected static final String REQEST_STR = "requestStr";
		protected static final int DEFULT_DEAL_TYPE = 0;
		/**
		 * Source of the device id that createClientInfo puts in every clientInfo object.
		 */
		protected UserSession mSession = null;

		protected RestCreator(UserSession session) {
			mSession = session;
		}

		/**
		 * 创建请求字符串
		 * 
		 * @param inParams
		 *            输入参数
		 * @param dealType
		 *            处理类型
		 * @return
		 */
		protected abstract HashMap<String, String> createRequestStr(ContentValues inParams,
				int dealType);

		/**
		 * 解析HTTP应答内容
		 * 
		 * @param responseStr
		 *            响应内容
		 * @param dealType
		 *            处理类型
		 * @return JSONObject对象
		 */
		protected abstract JSONObject parseResponseStr(String responseStr, int dealType);

		/**
		 * 解析HTTP应答内容
		 * 
		 * @param response
		 *            响应内容
		 * @return JSONObject对象
		 */
		protected JSONObject parseDefault(String response) {
			// Invalid JSON is logged and gives null instead of an exception, so callers see a null
			// result object.
			JSONObject retObj = null;
			try {
				retObj = new JSONObject(response);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return retObj;
		}

		/**
		 * 创建客户端信息和分页信息
		 * 
		 * @param inParams
		 *            输入参数
		 * @return
		 */
		protected JSONObject createClientAndPageInfo(ContentValues inParams) {
			// Builds, for example, {"clientInfo":{"deviceId":...},"pageSize":20,"currentPage":1};
			// both page fields are optional, but a value that is not an Integer makes the whole
			// result null.
			JSONObject retVal = new JSONObject();
			JSONObject clientInfo = createClientInfo();
			if (clientInfo == null) {
				return null;
			}
			try {
				retVal.put("clientInfo", clientInfo);
				setJSONRequestField(inParams, "pageSize", retVal, false, DataType.dtInt);
				setJSONRequestField(inParams, "currentPage", retVal, false, DataType.dtInt);
			} catch (RequestInvalidException e) {
				Log.e(TAG, "Create client and page info error:", e);
				return null;
			} catch (JSONException e) {
				Log.e(TAG, "Create client and page info error:", e);
				return null;
			}
			return retVal;
		}

		/**
		 * 创建客户端信息
		 * 
		 * @return
		 */
		protected JSONObject createClientInfo() {
			// A JSONException from put is logged and turned into a null result, which the two
			// builders below pass on as null.
			JSONObject retVal = new JSONObject();
			try {
				retVal.put("deviceId", mSession.mDeviceId);
			} catch (JSONException e) {
				Log.e(TAG, "Create client info error:", e);
				return null;
			}
			return retVal;
		}

		/**
		 * 创建客户端实体信息
		 * 
		 * @return
		 */
		protected String createClientInfoEntity() {
			// Returns the text form of {"clientInfo":{...}}, or null when the client info cannot
			// be built.
			String retVal = null;
			JSONObject retObj = new JSONObject();
			JSONObject clientInfo = createClientInfo();
			if (clientInfo == null) {
				return null;
			}
			try {
				retObj.put("clientInfo", clientInfo);
				retVal = retObj.toString();
			} catch (JSONException e) {
				Log.e(TAG, "Create client entity error ", e);
				return null;
			}
			return retVal;
		}

		/**
		 * 将逗号分隔的字符串转换为JSON数组对象
		 * 
		 * @param jsonStr
		 *            逗号分隔的字符串
		 * @param dt
		 *            数据类型
		 * @return
		 */
		protected JSONArray convertToJsonArray(String jsonStr, DataType dt) {
			// Null gives an empty array; items are not trimmed, so "1,x, 3" with dtInt drops "x"
			// and " 3" and returns [1].
			JSONArray retVal = new JSONArray();
			if (jsonStr == null) {
				return retVal;
			}
			String[] arrItems = jsonStr.split(SPLITCHAR);
			for (int i = 0; i < arrItems.length; i++) {
				String item = arrItems[i];
				try {
					switch (dt) {
						case dtInt:
							retVal.put(Integer.parseInt(item));
							break;
						case dtLong:
							retVal.put(Long.valueOf(Long.parseLong(item)));
							break;
						case dtBoolean:
							// parseBoolean never throws: any item other than "true" (ignoring
							// case) becomes false.
							retVal.put(Boolean.parseBoolean(item));
							break;
						case dtDouble:
							retVal.put(Double.valueOf(Double.parseDouble(item)));
							break;
						case dtString:
							retVal.put(item);
							break;
						case dtObject:
							// dtObject adds nothing, so the array stays empty for that type.
							break;
					}
				} catch (NumberFormatException e) {
					Log.w(TAG, "Ignore the invalid item when convertToJsonArray" + e.toString());
				}
			}
			return retVal;
		}

		/**
		 * Base64编码
		 * 
		 * @param data
		 *            原始数据
		 * @return Base64编码字符串
		 */
		protected String encodeBase64(byte[] data) {
			String retVal = null;
			if (data == null) {
				return retVal;
			}
			// Base64.DEFAULT wraps long output, so the result can contain newline characters.
			retVal = Base64.encodeToString(data, Base64.DEFAULT);
			return retVal;
		}

		/**
		 * 从文件中读取byte数组
		 * 
		 * @param filePath
		 *            文件路径
		 * @return 字节数组
		 * @throws IOException
		 *             IO异常
		 */
		protected byte[] readFileToByteArray(String filePath) throws IOException {
			// Reads the whole file into memory in 1 KB chunks; a missing or unreadable file throws
			// IOException to the caller, while close errors are only logged.
			if (filePath == null) {
				Log.w(TAG, "File path error.");
				return null;
			}
			byte[] retVal = null;
			FileInputStream fis = null;
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			try {
				fis = new FileInputStream(new File(filePath));
				byte[] buffer = new byte[1024];
				int len = 0;
				while ((len = fis.read(buffer)) != -1) {
					baos.write(buffer, 0, len);
				}
			} finally {
				if (fis != null) {
					try {
						fis.close();
					} catch (IOException e) {
						Log.w(TAG, "Close file stream failed: " + e.toString());
					}
				}
				if (baos != null) {
					try {
						baos.close();
					} catch (IOException e) {
						Log.w(TAG, "Close file stream failed: " + e.toString());
					}
				}
			}
			// Closing a ByteArrayOutputStream has no effect, so its bytes are still read after the
			// finally block.
			retVal = baos.toByteArray();
			return retVal;
		}
	}

	/**
	 * Without a callback nothing is sent. The body is the plain request string, without the signed
	 * header wrapper that sendHttpRequest adds.
	 */
	public void sendDownloadFileRequest(ContentValues inParams, final DownloadCallback cb,
			final int dealType) {
		if (cb == null) {
			return;
		}
		GTHttpDownloader httpDown = GTHttpDownloader.getInstance();
		HashMap<String, String> map = mRestCreator.createRequestStr(inParams, dealType);
		if (map == null) {
			Log.e(TAG, "Agent error: request parameter is invalid.");
			cb.onDownloadCompleted(702, null);
			return;
		}
		final String url = map.get(RestCreator.URL);
		String requestStr = map.get(RestCreator.REQEST_STR);

		Log.e(TAG, "Agent url=" + url + ",requeStr=" + requestStr);
		GTHttpDownloader.DownloadResponseCallback downCallback = createDownloadResponseCallback(cb);
		httpDown.excutePostToDownLoad(url, requestStr, downCallback);

	}

	/**
	 * The URL is used as given, without RestCreator or any request body.
	 */
	public void sendDownloadGetRequest(String url, final DownloadCallback cb) {
		if (cb == null) {
			return;
		}
		GTHttpDownloader httpDown = GTHttpDownloader.getInstance();
		GTHttpDownloader.DownloadResponseCallback downCallback = createDownloadResponseCallback(cb);
		httpDown.excuteGetToDownLoad(url, downCallback);
	}

	private GTHttpDownloader.DownloadResponseCallback createDownloadResponseCallback(
			final DownloadCallback cb) {
		GTHttpDownloader.DownloadResponseCallback downCallback = new GTHttpDownloader.DownloadResponseCallback() {

			// Per-download state written by onResponse and read in onDownloadCompleted; it stays
			// null when no quoted name is found.
			String fileName = null;

			@Override
			public void onResponse(Header[] headers) {
				// 从Content-Disposition头中取出引号内的文件名
				for (int i = 0, length = headers.length; i < length; i++) {
					if ("Content-Disposition".equals(headers[i].getName())) {
						String strValue = headers[i].getValue();
						int start = strValue.indexOf("\"");
						int end = strValue.lastIndexOf("\"");
						if (end > start) {
							fileName = strValue.substring(start + 1, end);
						}

					}
				}

			}

			@Override
			public void onDownloadProgressUpdated(byte[] data, int offset, long totalLen) {
				cb.onDownloadProgressUpdated(data, offset, totalLen);

			}

			@Override
			public void onDownloadCompleted(int errorCode) {
				cb.onDownloadCompleted(errorCode, fileName);
				// Download results also notify the invalid-token listeners on 2276.
				checkInvalidToken(errorCode);
			}

			@Override
			public void onRetry() {
				cb.onRetry();
			}
		};
		return downCallback;
	}
}
