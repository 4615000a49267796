/*
 * Builds the small JSON objects used as command results, each with a "status" of "success", "fail"
 * or "error". Success results carry "data", fail results a "data" object holding a reason or the
 * missing field's name, and error results a "message". Each builder catches JSONException, logs it
 * and still returns the object as built so far; the short-named methods at the end only delegate
 * to these builders.
 */
package app.push;

import com.lannomex.android.bormdm.app.AppLogger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Helper class to create result JSONs for commands
 */
public final class ResultJsonHelper {

    private static final String TAG = "ResultJsonHelper";
    private static final String JSON_ERROR_MESSAGE = "JSONException";

    /**
     * JSONObject.NULL keeps the key as a JSON null, giving {"status":"success","data":null}; a
     * Java null would leave the key out.
     */
    public static JSONObject resultFromFlag(boolean flag) {
        JSONObject JObject = new JSONObject();
        try {
            if (flag) {
                JObject.put("status", "success");
                JObject.put("data", JSONObject.NULL);
            } else {
                JObject.put("status", "error");
                JObject.put("message", JSONObject.NULL);
            }
        } catch (JSONException e) {
            AppLogger.exception(TAG, JSON_ERROR_MESSAGE, e);
        }
        return JObject;
    }

    public static JSONObject failDataNull() {
        JSONObject JObject = new JSONObject();
        try {
            JObject.put("status", "fail");
            JSONObject JData = new JSONObject();
            JData.put("reason", "Data can not be null.");
            JObject.put("data", JData);
        } catch (JSONException e) {
            AppLogger.exception(TAG, JSON_ERROR_MESSAGE, e);
        }
        return JObject;
    }

    public static JSONObject failNotApplicable() {
        JSONObject JObject = new JSONObject();
        try {
            JObject.put("status", "fail");
            JSONObject JData = new JSONObject();
            JData.put("reason", "Not applicable for this device.");
            JObject.put("data", JData);
        } catch (JSONException e) {
            AppLogger.exception(TAG, JSON_ERROR_MESSAGE, e);
        }
        return JObject;
    }

    /**
     * The field name serves as both key and text, so "url" gives
     * {"status":"fail","data":{"url":"url cannot be null."}}; a null name makes the inner put
     * throw after status is set, leaving just {"status":"fail"}.
     */
    public static JSONObject failFieldNull(String fieldName) {
        JSONObject JObject = new JSONObject();
        try {
            JObject.put("status", "fail");
            JSONObject JData = new JSONObject();
            JData.put(fieldName, fieldName + " cannot be null.");
            JObject.put("data", JData);
        } catch (JSONException e) {
            AppLogger.exception(TAG, JSON_ERROR_MESSAGE, e);
        }
        return JObject;
    }

    /**
     * A null errorMessage is a Java null, so put drops the key and the result is only
     * {"status":"error"}.
     */
    public static JSONObject errorMessage(String errorMessage) {
        JSONObject JObject = new JSONObject();
        try {
            JObject.put("status", "error");
            JObject.put("message", errorMessage);
        } catch (JSONException e) {
            AppLogger.exception(TAG, JSON_ERROR_MESSAGE, e);
        }
        return JObject;
    }

    /**
     * A null message likewise leaves "data" as an empty object.
     */
    public static JSONObject successMessage(String message) {
        JSONObject JObject = new JSONObject();
        try {
            JObject.put("status", "success");
            JSONObject JData = new JSONObject();
            JData.put("message", message);
            JObject.put("data", JData);
        } catch (JSONException e) {
            AppLogger.exception(TAG, JSON_ERROR_MESSAGE, e);
        }
        return JObject;
    }

    /**
     * A missing "status" makes getString throw, reported as false; a non-string status is turned
     * into text before the comparison.
     */
    public static boolean isSuccess(JSONObject jsonObject) {
        try {
            return "success".equals(jsonObject.getString("status"));
        } catch (JSONException ex) {
            return false;
        }
    }

    /** Same as {@link #resultFromFlag(boolean)}; the handlers call it under this name. */
    public static JSONObject result(boolean flag) {
        return resultFromFlag(flag);
    }

    /** Same as {@link #errorMessage(String)}. */
    public static JSONObject error(String errorMessage) {
        return errorMessage(errorMessage);
    }

    /** Same as {@link #failDataNull()}: the push came without data. */
    public static JSONObject noData() {
        return failDataNull();
    }

    /** Same as {@link #failFieldNull(String)}: a field the handler needs is missing. */
    public static JSONObject missingField(String fieldName) {
        return failFieldNull(fieldName);
    }
}
