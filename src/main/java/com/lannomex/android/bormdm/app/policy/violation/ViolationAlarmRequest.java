/*
 * Queue item describing one policy violation to be sent to the server. The constructor keeps the
 * violation type and id and turns the raw JSON details into a ViolationInfo, choosing fields by
 * which keys are present. The client and callback change processId, failCount and
 * waitUntilTimestamp to track sending and retry timing. toString renders the whole object as JSON
 * with Gson.
 */
package com.lannomex.android.bormdm.app.policy.violation;

import com.lannomex.android.bormdm.app.AppLogger;
import com.lannomex.android.bormdm.app.BaseRequest;
import com.lannomex.android.bormdm.app.queue.QueueItem;
import com.google.gson.Gson;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class ViolationAlarmRequest extends BaseRequest implements QueueItem {


    private static final long serialVersionUID = 1L;

    private static final String TAG = "ViolationAlarmRequest";

    /**
     * transient keeps the local queue id out of Java serialization and out of Gson output, so it
     * exists only in memory and is absent from toString.
     */
    private transient Long queueId;
    private Integer processId;
    private int failCount;
    /**
     * Zero lies in the past, so process sends the item on its first pass.
     */
    private long waitUntilTimestamp = 0;
    private ViolationInfo info;
    private final String type;
    private String _id;

    public ViolationAlarmRequest(String type, JSONObject oop, String id) {
        this.type = type;
        this._id = id;
        fillViolationInfo(oop);
    }

    private void fillViolationInfo(JSONObject oop){
        try {
            // Branches are tried in order, so JSON holding both "packageName" and "usedPercent"
            // keeps only the package name. The sim and root branches pass fixed types instead of
            // the request type. If a min or max is present but "osVersionCurrent" is missing,
            // getString throws; the exception is logged and info stays null.
            if (oop.has("currentSim") && oop.has("lastSim"))
                info = new ViolationInfo(oop.getString("lastSim"), oop.getString("currentSim"),"sim");
            else if (oop.has("rootReason"))
                info = new ViolationInfo(oop.getString("rootReason"),"root");
            else if (oop.has("packageName"))
                info = new ViolationInfo(oop.getString("packageName"),type);
            else if (oop.has("usedPercent") && oop.has("quotaPercent"))
                info = new ViolationInfo(oop.getString("usedPercent"),oop.getString("quotaPercent"),type);
            else if (oop.has("osVersionMin") || oop.has("osVersionMax"))
                info = new ViolationInfo(oop.getString("osVersionCurrent"),oop.optString("osVersionMin",null),oop.optString("osVersionMax",null),type);
            else
                info = new ViolationInfo("",type);
        } catch (JSONException e) {
            AppLogger.error(TAG,"JSONException in fillViolationInfo: " + e.getMessage());
        }
    }

    public int getFailCount() {
        return failCount;
    }

    public ViolationInfo getInfo() {
        return info;
    }

    @Override
    public Integer getProcessId() {
        return processId;
    }

    @Override
    public Long getQueueId() {
        return queueId;
    }

    public String getType() {
        return type;
    }

    public long getWaitUntilTimestamp() {
        return waitUntilTimestamp;
    }

    public void setFailCount(int failCount) {
        this.failCount = failCount;
    }

    @Override
    public void setProcessId(Integer processId) {
        this.processId = processId;
    }

    @Override
    public void setQueueId(Long id) {
        queueId = id;
    }

    void setWaitUntilTimestamp(long t) {
        waitUntilTimestamp = t;
    }

    @Override
    public String toString(){
        return new Gson().toJson(this);
    }

    class ViolationInfo implements Serializable {

        private static final long serialVersionUID = 1L;

        private String lastSim;
        private String currentSim;
        private String rootReason;
        private String packageName;
        private String usedPercent;
        private String quotaPercent;
        private String osVersionCurrent;
        private String osVersionMin;
        private String osVersionMax;

        /**
         * Only "sim" and the three limit-exceeding types store the two values. Any other type
         * leaves every field null.
         */
        public ViolationInfo(String p1, String p2,String type) {
            super();

            if (type.equals("sim")){
                lastSim = p1;
                currentSim = p2;
            }
            else if ("dataLimitExceeding".equals(type) || "smsLimitExceeding".equals(type) || "callLimitExceeding".equals(type)){
                usedPercent = p1;
                quotaPercent = p2;

            }

        }

        /**
         * Only the "osVersion" type fills fields. A null minimum or maximum is left unset and is
         * therefore omitted from Gson output.
         */
        public ViolationInfo(String p1,String p2,String p3, String type){
            super();

            if (type.equals("osVersion")){
                osVersionCurrent = p1;
                if (p3 != null)
                    osVersionMax = p3;
                if (p2 != null)
                    osVersionMin = p2;
            }
        }

        /**
         * Any type not listed here, such as the empty-value fallback with an unknown type,
         * produces an info whose fields are all null.
         */
        public ViolationInfo(String p,String type) {
            super();

            if ("root".equals(type)){
                rootReason = p;
            } else if ("appInstallation".equals(type) || "appUninstallation".equals(type)){
                packageName = p;
            } else if ("fakeGPS".equals(type)){
                packageName = p;
            }

        }

    }

}
