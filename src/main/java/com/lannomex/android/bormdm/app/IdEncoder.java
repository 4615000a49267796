package com.lannomex.android.bormdm.app;

import android.util.Base64;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.UnsupportedEncodingException;

/**
 * Reads the device identifier the server put into a JWT: the payload (second part) is decoded
 * from Base64url and its "udid" claim is returned, or "deviceId" or "sub" when that is missing.
 */
public class IdEncoder {
    private final String token;

    public IdEncoder(String token) {
        this.token = token;
    }

    /**
     * Returns null when the token has no payload part or the payload names no identifier; a
     * payload that is not JSON throws JSONException.
     */
    public String encode() throws UnsupportedEncodingException, JSONException {
        if (token == null) {
            return null;
        }
        String[] parts = token.split("\\.");
        if (parts.length < 2) {
            return null;
        }
        byte[] payloadBytes = Base64.decode(parts[1], Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
        JSONObject payload = new JSONObject(new String(payloadBytes, "UTF-8"));
        String id = payload.optString("udid", "");
        if (id.isEmpty()) {
            id = payload.optString("deviceId", "");
        }
        if (id.isEmpty()) {
            id = payload.optString("sub", "");
        }
        return id.isEmpty() ? null : id;
    }
}
