/*
 * Applies a pushed list of typed preference entries through PrefManager, then reacts if those
 * writes changed the stored user name. run captures the current user name, writes each entry
 * (scoped per user when userSpecific is true), collects per-entry errors without stopping, and
 * sends one result tied to the original user's queue. If the user name differs afterwards, a
 * device-owner or work-profile agent clears the old user's preferences, lifts the
 * account-modification restriction and re-registers the work account, and in every such case the
 * process is scheduled to be killed after a delay. A login broadcast with the current user name
 * ends every run that gets past the null-data check.
 */
package com.lannomex.android.bormdm.app.pushmessage.handlers;

import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.UserManager;
import android.util.Log;

import com.lannomex.android.bormdm.app.AndroidHelper;
import com.lannomex.android.bormdm.app.MdmDeviceAdmin;
import com.lannomex.android.bormdm.app.PrefManager;
import com.lannomex.android.bormdm.app.Util;
import com.lannomex.android.bormdm.app.pushmessage.PushMessage;

import org.json.JSONArray;
import org.json.JSONObject;

import app.push.ResultJsonHelper;

public class UpdatePrefsHandler extends PushMessageHandler {
    /**
     * Field initializers run after the super constructor, so this.context is already set here.
     */
    protected ComponentName deviceAdmin=new ComponentName(this.context, MdmDeviceAdmin.class);
    final static private int DELAY_MILLIS_FOR_RESULT_SEND_AND_CLEANUP = 16000;

    private AndroidHelper androidHelper;
    private PrefManager prefManager;

    private HandlerThread mHandlerThread;

    private static final String TAG="UpdatePrefsHandler";

    public UpdatePrefsHandler(Context context, PushMessage pushMessage) {
        super(context, pushMessage);
    }

    @Override
    public void run() {
        
        boolean result = true;

        // Created lazily so that setPrefManager and setAndroidHelper can inject instances before
        // run.
        if (prefManager == null) {
            this.prefManager = new PrefManager(context);
        }

        if (androidHelper == null) {
            this.androidHelper = new AndroidHelper(context);
        }

        // Captured before any write so the result goes to this user's queue and a user change can
        // be detected afterwards.
        String userName = prefManager.getUserName();

        String errorMessage = "";

        try {
            JSONObject data = pushMessage.getData();

            // Without data a failure result goes to the default queue and run returns before the
            // user-change check and the login broadcast.
            if (data == null) {
                sendResult(ResultJsonHelper.failDataNull());
                return;
            }

            // A missing or non-array list throws into the outer catch, giving a failure result
            // with an empty message.
            JSONArray configList = data.getJSONArray("list");
            Log.d(TAG, "Update Shared Preferences");
            for (int i = 0; i < configList.length(); i++) {
                try {
                    JSONObject item = configList.getJSONObject(i);

                    String key = item.getString("name");
                    String valueType = item.getString("type");
                    boolean userSpecific = item.getBoolean("userSpecific");

                    // A type other than string, int, boolean, long or float writes nothing and
                    // records no error; an entry with type double, for example, is silently
                    // skipped.
                    if ("string".equals(valueType)) {
                        prefManager.putScopedString(userSpecific, key, item.getString("value"));
                    } else if ("int".equals(valueType)) {
                        prefManager.putScopedInt(userSpecific, key, item.getInt("value"));
                    } else if ("boolean".equals(valueType)) {
                        prefManager.putScopedBoolean(userSpecific, key, item.getBoolean("value"));
                    } else if ("long".equals(valueType)) {
                        prefManager.putScopedLong(userSpecific, key, item.getLong("value"));
                    } else if ("float".equals(valueType)) {
                        // Float values are read as double and narrowed, so precision beyond float
                        // is lost.
                        prefManager.putScopedFloat(userSpecific, key, (float) item.getDouble("value"));
                    }

                    // Jwt token new user might be fetched
                    if ("jwt_token".equals(key)) {
                        prefManager.setFirstTimeNoUser(true);
                    }
                } catch (Exception ex) {
                    Log.e(TAG, "exception: ", ex);
                    // Messages accumulate one per failing entry, each followed by a newline.
                    errorMessage += ex.getMessage() + "\n";
                    // The report names the index and list size, e.g. Error at 2 of 5 for the third
                    // of five entries.
                    Util.reportExceptionToAcra(ex, context, "Error at " + i + " of " + configList.length());
                    result = false;
                }
            }
        } catch (Exception ex) {
            Log.e(TAG, "run: ", ex);
            Util.reportExceptionToAcra(ex, context);
            result = false;
        }

        if (result) {
            sendResult(ResultJsonHelper.resultFromFlag(true), userName);
        } else {
            sendResult(ResultJsonHelper.errorMessage(errorMessage), userName);
        }

        // A new PrefManager reads the user name as stored after the writes above.
        PrefManager prefmanager = new PrefManager(context);

        if (!userName.equals(prefmanager.getUserName())) {
            if (Util.isDeviceOwner(context) || Util.isWorkProfile(context)) {
                prefManager.setGooglePlayAccountAdded(false);
                prefManager.clearPreferencesFor(userName);
                Log.d(TAG, "Old user shared preferences deleted.");

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    DevicePolicyManager devicePolicyManager = Util.getDevicePolicyManagerInstance(context.getApplicationContext(),
                            Util.InstanceType.CHILD);

                    Bundle bundle = devicePolicyManager.getUserRestrictions(new ComponentName(context, MdmDeviceAdmin.class));
                    // A null bundle yields null, which leaves the restriction untouched.
                    Boolean noModifyAccounts = bundle != null ? bundle.getBoolean(UserManager.DISALLOW_MODIFY_ACCOUNTS) : null;

                    if (noModifyAccounts != null && noModifyAccounts.equals(Boolean.TRUE)) {
                        // Cleared before registerWorkAccountForced runs below.
                        devicePolicyManager.clearUserRestriction(deviceAdmin, UserManager.DISALLOW_MODIFY_ACCOUNTS);
                    }
                }
                androidHelper.registerWorkAccountForced();
                prefManager.setInitialLoginCompleted(true);
            }

            // The process is killed after a delay so the new user's preferences are loaded on restart
            HandlerThread ht = new HandlerThread("HandlerThread");
            mHandlerThread = ht;
            ht.start();
            Handler handler = new Handler(mHandlerThread.getLooper());
            // The kill runs on a separate HandlerThread after 16000 ms; run returns without
            // waiting, so the login broadcast below goes out before the kill.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    android.os.Process.killProcess(android.os.Process.myPid());
                }
            }, DELAY_MILLIS_FOR_RESULT_SEND_AND_CLEANUP);
        }

        // Uses the user name now stored, which is the new one when the user changed.
        sendLoginBroadcastToMessaging(context);
    }

    private void sendLoginBroadcastToMessaging(Context context) {
        androidHelper.sendLoginBroadcast(context, prefManager.getUserName());
    }

    public void setAndroidHelper(AndroidHelper androidHelper) {
        this.androidHelper = androidHelper;
    }

    public void setPrefManager(PrefManager prefManager) {
        this.prefManager = prefManager;
    }
}
