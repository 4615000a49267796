package com.lannomex.android.bormdm.app.quicksupport;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.Serializable;

/**
 * The session parameters of a quick support (remote screen sharing) request, as the server sent
 * them; passed between the handler, the sharing activity and the services as an intent extra.
 */
public class QuickSupportParams implements Serializable {
    private static final long serialVersionUID = 1L;

    private final String data;

    public QuickSupportParams(JSONObject data) {
        this.data = data == null ? "{}" : data.toString();
    }

    public JSONObject getData() {
        try {
            return new JSONObject(data);
        } catch (JSONException e) {
            return new JSONObject();
        }
    }

    public String getString(String key) {
        return getData().optString(key, null);
    }

    @Override
    public String toString() {
        return data;
    }
}
