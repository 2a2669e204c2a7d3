/*
 * AsyncTask that posts four string parameters through HttpUtils.doPost on a worker thread and
 * passes the reply's "head" and "body" strings to an IPostTask on the UI thread. doInBackground
 * returns network absence and request failures as result objects instead of throwing.
 * onPostExecute turns each kind of result into a head and a body, may toast and hold back server
 * error replies, then closes the dialog.
 */
package com.dalnovex.goutong.net;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;

import com.dalnovex.goutong.R;
import com.dalnovex.goutong.app.AppContext;
import com.dalnovex.goutong.utils.DialogUtil;
import com.dalnovex.goutong.utils.HttpUtils;
import com.dalnovex.goutong.utils.LogUtil;
import com.google.gson.Gson;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class RemotePostService extends AsyncTask<Object, Object, Object> {
	private static final String TAG = "RemotePostService";

	private boolean isShowPd = true;
	/**
	 * Both flags default to true; only the second constructor changes isShowToast, and only the
	 * five-argument constructor changes isShowRtnMsg.
	 */
	private boolean isShowToast = true;

	private Context mContext;
	private Gson gson;
	private boolean isShowRtnMsg = true;
    private int routeId = 0;

	private IPostTask task;

	private ProgressDialog pd;

	public RemotePostService(Context context, IPostTask task) {
		this.isShowPd = true;
		this.task = task;
		this.mContext = context;
		gson = new Gson();

		if (pd == null) {
			pd = new ProgressDialog(mContext);
		}
		pd.setCanceledOnTouchOutside(false);
	}

	public RemotePostService(Context context, IPostTask task,boolean isShowToast) {
		this.isShowPd = true;
		this.task = task;
		this.mContext = context;
		this.isShowToast = isShowToast;
		gson = new Gson();

		if (pd == null) {
			pd = new ProgressDialog(mContext);
		}
		pd.setCanceledOnTouchOutside(false);
	}

    public RemotePostService(Context context, IPostTask task,
                             boolean isShowRtnMsg, boolean isShowPd,int routeId) {
        this.isShowPd = isShowPd;
        this.task = task;
        this.mContext = context;
        this.isShowRtnMsg = isShowRtnMsg;
        this.routeId = routeId;
        gson = new Gson();

        // With isShowPd false no dialog is built and pd stays null, which onPreExecute and
        // closeProgress both allow for.
        if (this.isShowPd) {
            if (pd == null) {
                pd = new ProgressDialog(mContext);
            }
            pd.setCanceledOnTouchOutside(false);
        }
    }

	public RemotePostService(Context context, boolean isShowPd, IPostTask task) {
		this.isShowPd = isShowPd;
		this.task = task;
		this.mContext = context;
		gson = new Gson();

		if (pd == null) {
			pd = new ProgressDialog(mContext);
		}
		pd.setCanceledOnTouchOutside(false);
	}

	private void closeProgress() {
		if (pd != null && pd.isShowing()) {
			pd.dismiss();
		}
	}

	@Override
	protected Object doInBackground(Object... params) {
		// With no network reported, no request is made, and the IO_EXCEPTION object becomes an
		// error head in onPostExecute.
		if (!((AppContext) mContext.getApplicationContext()).getNetworkAvailable()) {
			return new MyHttpException(MyHttpException.IO_EXCEPTION);
		}

		Object result = null;
		if (params == null || params.length < 1 || params[0] == null) {
			return result;
		}
		try {

			result = HttpUtils.doPost(params[0].toString(), params[1]
					.toString(), params[2].toString(), params[3].toString());
		} catch (MyHttpException e) {
			result = e;
		} catch (Exception e) {
			LogUtil.logE(TAG, e.getMessage());
			// Any other failure yields the string "error". It fails JSON parsing in onPostExecute,
			// so the callback gets an empty head and body.
			result = "error";
		}

		return result;

	}

	@Override
	protected void onPostExecute(Object result) {
		// A null result comes from missing parameters and returns without calling the task.
		if (result == null) {
			return;
		}

		String head = "";
		String body = "";

		if (result instanceof MyHttpException) {
			MyHttpException e = (MyHttpException) result;
			Map<String, String> map = new HashMap<String, String>();
			map.put("rtnMsg", e.getMsg());
			map.put("rtnCode", e.getCode());
			// Gson builds a head such as {"rtnMsg":"...","rtnCode":"10006"} with an empty body
			// object, the same shape as a server head.
			head = gson.toJson(map);
			body = "{}";
		} else {
			String str = result.toString();
			LogUtil.logD("httputils ", str);
			
			try {
				JSONObject returnObj = new JSONObject(str);
				head = returnObj.getString("head");
				body = returnObj.getString("body");
				String rtnMsg = new JSONObject(head).getString("rtnMsg");
				String rtnCode = new JSONObject(head).getString("rtnCode");
				// When isShowRtnMsg is set, any rtnCode other than "000000" stops here: the
				// message may be toasted, the dialog is closed and the callback is skipped. With
				// isShowRtnMsg false, error replies also reach the callback.
				if (!"000000".equals(rtnCode) && isShowRtnMsg) {
					if (isShowToast) {
						DialogUtil.toast(mContext, rtnMsg);
					}

					closeProgress();
					return;
				}
			} catch (JSONException e) {
				// After a parse failure, head keeps whatever was read before the failure; both
				// strings still go to the callback below.
				closeProgress();
				e.printStackTrace();
			}
		}
		closeProgress();
		task.callBack(head, body);
	}

	@Override
	protected void onPreExecute() {

		if (isShowPd&&pd!=null) {
			pd.dismiss();
			pd.show();
			pd.setContentView(R.layout.progress);
		}
		super.onPreExecute();
	}

	public static interface IPostTask {
		public void callBack(String head, String body);
	}

}
