/*
 * Abstract background step: doinbackground posts its first four parameters as strings through
 * HttpUtils.doPost, and callback splits the JSON reply into its "head" and "body" strings before
 * passing them to the subclass's postMethod. A missing first parameter makes doinbackground return
 * null.
 */
package com.dalnovex.goutong.net;

import com.dalnovex.goutong.utils.HttpUtils;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class HttpAnskMethod implements BackStageMethod {

    @Override
    public void callback(Object result) {
        String str = result.toString();
        String head = "";
        String body = "";

        try {
            JSONObject returnObj = new JSONObject(str);
            head = returnObj.getString("head");
            body = returnObj.getString("body");
            String rtnMsg = new JSONObject(head).getString("rtnMsg");
            String rtnCode = new JSONObject(head).getString("rtnCode");


        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Runs even after a JSONException. A failed post returns "", which fails to parse, so
        // postMethod gets two empty strings; when only "body" is missing it gets the parsed head
        // and an empty body.
        postMethod(head, body);
    }

    @Override
    public Object doinbackground(Object... params) {
        String response = "";
        if (params == null || params.length < 1 || params[0] == null) {
            return null;
        }
        try {
            response = HttpUtils.doPost(params[0].toString(), params[1]
                    .toString(), params[2].toString(), params[3].toString());
        } catch (Exception e) {
            e.printStackTrace();
        }


        return response;

    }

    abstract void postMethod(String head, String body);

}
