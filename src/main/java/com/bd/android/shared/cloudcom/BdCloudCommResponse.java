package com.bd.android.shared.cloudcom;

import org.json.JSONException;
import org.json.JSONObject;

public class BdCloudCommResponse {

    private final int mHttpResponseCode;
    private final String mBody;

    BdCloudCommResponse(int httpResponseCode, String body) {
        mHttpResponseCode = httpResponseCode;
        mBody = body;
    }

    public int getHttpResponseCode() {
        return mHttpResponseCode;
    }

    /**
     * @return the body as a JSON object, or null when it is not one
     */
    public JSONObject getJsonRpcResponse() {
        if (mBody == null) {
            return null;
        }
        try {
            return new JSONObject(mBody);
        } catch (JSONException e) {
            return null;
        }
    }
}
