/*
 * AsyncTask wrapper that runs a BackStageMethod off the UI thread. doInBackground forwards its
 * parameters to doinbackground, and onPostExecute hands the result to callback before dismissing
 * the progress dialog that onPreExecute may have shown.
 */
package com.dalnovex.goutong.net;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;

import com.dalnovex.goutong.R;
import com.google.gson.Gson;

public class RemoteAnskService extends AsyncTask<Object, Object, Object> {


    private boolean isShowPd = true;

    private Context mContext;
    private Gson gson;
   private boolean isShowRtnMsg = true;

    private ProgressDialog pd;
    private BackStageMethod backStageMethod;


    public RemoteAnskService(Context context,
                                BackStageMethod method,
                                boolean showRtnMsg,
                                boolean showPd
    ) {
        this.isShowPd = showPd;
        this.mContext = context;
        this.isShowRtnMsg = showRtnMsg;
        this.backStageMethod = method;
        gson = new Gson();

        // The dialog is built even when showPd is false, so onPreExecute can call dismiss on it
        // without checking for null.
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
        return backStageMethod.doinbackground(params);
    }

    @Override
    protected void onPostExecute(Object result) {
        backStageMethod.callback(result);
        closeProgress();
    }



    @Override
    protected void onPreExecute() {
        pd.dismiss();
        if (isShowPd) {
            pd.show();
            // The layout is set after show(), so it takes the place of the content the dialog
            // installs when it is first shown.
            pd.setContentView(R.layout.progress);
        }
        super.onPreExecute();
    }

}
