/*
 * Concrete background step with the same request path as HttpAnskMethod: doinbackground posts its
 * first four parameters through HttpUtils.doPost and returns null when there is no first
 * parameter. callback only parses the reply's head, printing any JSONException.
 */
package com.dalnovex.goutong.net;

import com.dalnovex.goutong.utils.HttpUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class HttpMethod implements BackStageMethod {

    @Override
    public void callback(Object result) {
        String str = result.toString();
        try {
            JSONObject returnObj = new JSONObject(str);
            String head = returnObj.getString("head");
            String body = returnObj.getString("body");

            String rtnMsg = new JSONObject(head).getString("rtnMsg");
            String rtnCode = new JSONObject(head).getString("rtnCode");


        } catch (JSONException e) {
            e.printStackTrace();
        }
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
            // A failed post is only printed, and the method then returns the empty string it
            // started with.
            e.printStackTrace();
        }


        return response;

    }
}
