/*
 * An immutable REST reply holding a status, data, message and code, which prints itself as JSON
 * through Gson.
 */
package com.lannomex.android.bormdm.app;

import com.lannomex.android.bormdm.app.location.InvalidParameterException;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import org.json.JSONObject;

public class RestResult {
    public static final String STATUS_ERROR="error";
    public static final String STATUS_FAIL="fail";
    public static final String STATUS_SUCCESS="success";

    private final String status;
    private final String data;
    private final String message;
    private final Integer code;

    /**
     * Status must be exactly one of the three STATUS_ constants (case-sensitive), or
     * InvalidParameterException is thrown. Data is stored as its JSON text, so later changes to
     * the JSONObject do not reach this object.
     */
    public RestResult(String status, JSONObject data, String message, Integer code) {
        if (status == null) {
            throw new InvalidParameterException("status cannot be null");
        }
        if (!status.equals(STATUS_SUCCESS) && !status.equals(STATUS_FAIL) &&
                !status.equals(STATUS_ERROR)) {
            throw new InvalidParameterException("status must be one of 'success', 'fail' or 'error'");
        }
        this.status = status;
        this.data = data != null ? data.toString() : null;
        this.message = message;
        this.code = code;
    }

    public Integer getCode () {
        return code;
    }

    public String getData () {
        return data;
    }

    public String getMessage () {
        return message;
    }

    public String getStatus () {
        return status;
    }

    /**
     * Gson skips null fields by default, so new RestResult("success", null, "ok", 200) prints
     * status, message and code but no data key. When data is present, it appears as a quoted
     * string, not a nested object.
     */
    @Override
    public String toString () {
        Gson gson = new GsonBuilder ().create ();
        return gson.toJson(this);
    }
}
