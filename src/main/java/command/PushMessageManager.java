/*
 * Receives remote device commands, turns them into push messages and runs each one through a
 * handler class chosen by message type. It keeps a queue so that runs that were interrupted or
 * failed can be retried or dropped. handleDeviceCommand parses the raw command JSON and rejects
 * missing types and user mismatches. It then hands the message to dispatchNewTextMessage for a
 * text message sent as new_command, and to dispatchMessage for everything else. dispatchMessage
 * queues the message and runs it at once; process, called as a queue task, later walks the queue
 * and uses each item's process id, try count and fail count to retry, discard or drop it.
 */
package command;

import android.content.Context;

import com.lannomex.android.bormdm.app.AppLogger;
import com.lannomex.android.bormdm.app.QueueDatabase;
import com.lannomex.android.bormdm.app.PreferenceStore;
import com.lannomex.android.bormdm.app.Util;
import com.lannomex.android.bormdm.app.pushmessage.InvalidPushMessageException;
import com.lannomex.android.bormdm.app.pushmessage.PushMessage;
import com.lannomex.android.bormdm.app.pushmessage.handlers.AddPolicyHandler;
import com.lannomex.android.bormdm.app.pushmessage.handlers.AppInstallHandler;
import com.lannomex.android.bormdm.app.pushmessage.handlers.AppLastUsageHandler;
import com.lannomex.android.bormdm.app.pushmessage.handlers.AppMonthlyUsageHandler;
import com.lannomex.android.bormdm.app.pushmessage.handlers.AppMostUsageHandler;
import com.lannomex.android.bormdm.app.pushmessage.handlers.AppUninstallHandler;
import com.lannomex.android.bormdm.app.pushmessage.handlers.AppsInstalledHandler;
import com.lannomex.android.bormdm.app.pushmessage.handlers.CheckAgreementHandler;
import com.lannomex.android.bormdm.app.pushmessage.handlers.CheckSamsungKnoxApiHandler;
import com.lannomex.android.bormdm.app.pushmessage.handlers.CollectDebugLogsHandler;
import com.lannomex.android.bormdm.app.pushmessage.handlers.DevicePowerOffHandler;
import com.lannomex.android.bormdm.app.pushmessage.handlers.DeviceRebootHandler;
import com.lannomex.android.bormdm.app.pushmessage.handlers.DisablePelleTiaHandler;
import com.lannomex.android.bormdm.app.pushmessage.handlers.EmailHandler;
import com.lannomex.android.bormdm.app.pushmessage.handlers.EnablePelleTiaHandler;
import com.lannomex.android.bormdm.app.pushmessage.handlers.EnforcePasswordChangeHandler;
import com.lannomex.android.bormdm.app.pushmessage.handlers.FetchSystemAppsHandler;
import com.lannomex.android.bormdm.app.pushmessage.handlers.GenericNotificationHandler;
import com.lannomex.android.bormdm.app.pushmessage.handlers.IndoorHandler;
import com.lannomex.android.bormdm.app.pushmessage.handlers.LiveTrackingHandler;
import com.lannomex.android.bormdm.app.pushmessage.handlers.LocationHandler;
import com.lannomex.android.bormdm.app.pushmessage.handlers.LockDeviceHandler;
import com.lannomex.android.bormdm.app.pushmessage.handlers.LogoutHandler;
import com.lannomex.android.bormdm.app.pushmessage.handlers.NewCommandHandler;
import com.lannomex.android.bormdm.app.pushmessage.handlers.NewTextMessageHandler;
import com.lannomex.android.bormdm.app.pushmessage.handlers.PolicyUpdateHandler;
import com.lannomex.android.bormdm.app.pushmessage.handlers.PushMessageHandler;
import com.lannomex.android.bormdm.app.pushmessage.handlers.QuickSupportHandler;
import com.lannomex.android.bormdm.app.pushmessage.handlers.RefreshKioskHandler;
import com.lannomex.android.bormdm.app.pushmessage.handlers.RemovePolicyHandler;
import com.lannomex.android.bormdm.app.pushmessage.handlers.RemoveProfileHandler;
import com.lannomex.android.bormdm.app.pushmessage.handlers.ResetPasswordHandler;
import com.lannomex.android.bormdm.app.pushmessage.handlers.RingDeviceHandler;
import com.lannomex.android.bormdm.app.pushmessage.handlers.ScreenLockHandler;
import com.lannomex.android.bormdm.app.pushmessage.handlers.SetDefaultPolicyHandler;
import com.lannomex.android.bormdm.app.pushmessage.handlers.SetPolicyFeatureHandler;
import com.lannomex.android.bormdm.app.pushmessage.handlers.SetProfilePolicyHandler;
import com.lannomex.android.bormdm.app.pushmessage.handlers.SetSimCardsHandler;
import com.lannomex.android.bormdm.app.pushmessage.handlers.StartAppHandler;
import com.lannomex.android.bormdm.app.pushmessage.handlers.StatusRequestHandler;
import com.lannomex.android.bormdm.app.pushmessage.handlers.StopAppHandler;
import com.lannomex.android.bormdm.app.pushmessage.handlers.TextMessageHandler;
import com.lannomex.android.bormdm.app.pushmessage.handlers.TextMessageStatusHandler;
import com.lannomex.android.bormdm.app.pushmessage.handlers.UnenrollHandler;
import com.lannomex.android.bormdm.app.pushmessage.handlers.UnlockDeviceHandler;
import com.lannomex.android.bormdm.app.pushmessage.handlers.UpdatePrefsHandler;
import com.lannomex.android.bormdm.app.pushmessage.handlers.UpdateSettingsHandler;
import com.lannomex.android.bormdm.app.pushmessage.handlers.UpdateVersionHandler;
import com.lannomex.android.bormdm.app.pushmessage.handlers.VpnConfigHandler;
import com.lannomex.android.bormdm.app.pushmessage.handlers.WipeAgentDataHandler;
import com.lannomex.android.bormdm.app.pushmessage.handlers.WipeDeviceHandler;
import com.lannomex.android.bormdm.app.pushmessage.result.InvalidPushResultException;
import com.lannomex.android.bormdm.app.pushmessage.result.PushResult;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import app.push.PushResultClient;
import app.queue.QueueStore;
import app.queue.QueueTask;

public class PushMessageManager implements QueueTask {

    private final Context context;
    /**
     * Queue of messages waiting or being run; process, dispatchMessage and the failure paths read
     * and update items here, and delete them by queue id.
     */
    private QueueDatabase<PushMessage> pushMessageQueue;
    /**
     * Maps each supported message type to its handler class, and several types may share one
     * class, as the three wipe types do. It is filled once by the constructor and only read
     * afterwards.
     */
    private Map<String, Class<? extends PushMessageHandler>> handlerClasses;
    /**
     * Receives every PushResult built by sendResult for delivery.
     */
    private PushResultClient resultSender;

    /**
     * Handlers are registered before the queue and result client are opened; the methods below
     * rely on all three being set.
     */
    public PushMessageManager(Context context) {
        this.context = context;
        registerHandlers();
        pushMessageQueue = new QueueStore(context).pushMessageQueue();
        resultSender = PushResultClient.fromContext(context);
    }

    /**
     * Keys are the type strings carried in a message. getHandler looks up the exact string, so
     * case and spacing must match, and a type missing here is answered as unsupported by
     * dispatchMessage.
     */
    private void registerHandlers() {
        handlerClasses = new HashMap<String, Class<? extends PushMessageHandler>>();
        handlerClasses.put("location_request", LocationHandler.class);
        handlerClasses.put("indoor_request", IndoorHandler.class);
        handlerClasses.put("app_install", AppInstallHandler.class);
        handlerClasses.put("app_uninstall", AppUninstallHandler.class);
        handlerClasses.put("app_most_usage", AppMostUsageHandler.class);
        handlerClasses.put("app_last_usage", AppLastUsageHandler.class);
        handlerClasses.put("app_usage_per_month", AppMonthlyUsageHandler.class);
        handlerClasses.put("wipe_device", WipeDeviceHandler.class);
        handlerClasses.put("wipe_logs", WipeAgentDataHandler.class);
        handlerClasses.put("wipe_logs_custom", WipeAgentDataHandler.class);
        handlerClasses.put("wipe_agent_data", WipeAgentDataHandler.class);
        handlerClasses.put("lock_screen_now", ScreenLockHandler.class);
        handlerClasses.put("enforce_screen_lock", EnforcePasswordChangeHandler.class);
        handlerClasses.put("text_message", TextMessageHandler.class);
        handlerClasses.put("status_request", StatusRequestHandler.class);
        handlerClasses.put("set_profile", SetProfilePolicyHandler.class);
        handlerClasses.put("add_policy", AddPolicyHandler.class);
        handlerClasses.put("remove_policy", RemovePolicyHandler.class);
        handlerClasses.put("set_email", EmailHandler.class);
        handlerClasses.put("set_policy_features", SetPolicyFeatureHandler.class);
        handlerClasses.put("vpn_configuration", VpnConfigHandler.class);
        handlerClasses.put("reboot", DeviceRebootHandler.class);
        handlerClasses.put("power_off", DevicePowerOffHandler.class);
        handlerClasses.put("enable_mdm_lost_mode", EnablePelleTiaHandler.class);
        handlerClasses.put("disable_mdm_lost_mode", DisablePelleTiaHandler.class);
        handlerClasses.put("set_default_policy", SetDefaultPolicyHandler.class);
        handlerClasses.put("start_app", StartAppHandler.class);
        handlerClasses.put("stop_app", StopAppHandler.class);
        handlerClasses.put("debug_logs", CollectDebugLogsHandler.class);
        handlerClasses.put("new_version", UpdateVersionHandler.class);
        handlerClasses.put("new_command", NewCommandHandler.class);
        handlerClasses.put("lock_device", LockDeviceHandler.class);
        handlerClasses.put("unlock_device", UnlockDeviceHandler.class);
        handlerClasses.put("quick_support", QuickSupportHandler.class);
        handlerClasses.put("unenroll", UnenrollHandler.class);
        handlerClasses.put("new_text_message", NewTextMessageHandler.class);
        handlerClasses.put("set_sim_cards", SetSimCardsHandler.class);
        handlerClasses.put("text_message_status", TextMessageStatusHandler.class);
        handlerClasses.put("policy_updated", PolicyUpdateHandler.class);
        handlerClasses.put("Live Tracking", LiveTrackingHandler.class);
        handlerClasses.put("change_password_now", ResetPasswordHandler.class);
        handlerClasses.put("remove_profile", RemoveProfileHandler.class);
        handlerClasses.put("apps_installed", AppsInstalledHandler.class);
        handlerClasses.put("update_settings", UpdateSettingsHandler.class);
        handlerClasses.put("pref_update", UpdatePrefsHandler.class);
        handlerClasses.put("generic_notification", GenericNotificationHandler.class);
        handlerClasses.put("ring_device", RingDeviceHandler.class);
        handlerClasses.put("refresh_kiosk", RefreshKioskHandler.class);
        handlerClasses.put("logout_user", LogoutHandler.class);
        handlerClasses.put("fetch_system_apps", FetchSystemAppsHandler.class);
        handlerClasses.put("check_agreement", CheckAgreementHandler.class);
        handlerClasses.put("check_samsung_knox_api", CheckSamsungKnoxApiHandler.class);
    }


    /**
     * Returns false, reporting that this task needs no connection.
     */
    @Override
    public boolean requiresConnection() {
        return false;
    }

    /**
     * Walks the queue once, judging each item by its process id. A null id means the item was
     * never started, so it is run now. An id equal to the current process means it is already
     * running here; each pass bumps its try count, and once that passes 8 the item is deleted and
     * reported. Any other id, such as PROCESS_ID_FAILED or one left by another process, counts as
     * a failed run: it is retried until its fail count reaches 2, then discarded. Returns how many
     * items were run.
     */
    @Override
    public int process() {
        int processCount = 0;
        // The size is read once, so items added during the loop wait for the next pass.
        int size = pushMessageQueue.getItemCount();
        if (size != 0) {
            AppLogger.verbose("PushMessageManager", "pushMessageQueue count=" + size);
        }

        PushMessage message = pushMessageQueue.peekFirst();
        // Items are read by index through peekItemAt, and the loop also ends early when that
        // returns null, for example after processStuckMessage has deleted an item during the pass.
        for (int i = 0; i < size && message != null; ++i, message = pushMessageQueue.peekItemAt(i)) {
            if (message.getProcessId() == null) {
                // Message is not in processQueue
                ++processCount;
                processMessage(message);
            } else {
                if (message.getProcessId() == Util.getProcessId()) {
                    AppLogger.debug("PushMessageManager", "already being processed, message=" + message);
                    message.setTryCount(message.getTryCount() + 1);
                    pushMessageQueue.updateItem(message);
                    if (message.getTryCount() > 8) {
                        processStuckMessage(message);
                    }
                }
                // Invalid ProcessId
                else if (message.getFailCount() >= 2) {
                    AppLogger.debug("PushMessageManager", "failed too many times (" + message.getFailCount()
                            + "), message=" + message);
                    discardMessage(message);
                } else {
                    ++processCount;
                    message.setFailCount(message.getFailCount() + 1);
                    processMessage(message);
                }
            }
            // Pauses half a second after each item, so a pass over n items takes at least n times
            // 500 ms.
            Util.sleepSafely(500L);
        }
        return processCount;
    }


    /**
     * Returns true when the type is null, after queuing a fail result with a null type; callers
     * must stop on true.
     */
    private boolean rejectNullType(String messageId, String type) throws JSONException {
        if (type == null) {
            AppLogger.error("PushMessageManager", "Push message type is null!");
            sendResult(messageId, null, getUnsupportedTypeJson("type cannot be null."));
            return true;
        }
        return false;
    }

    /**
     * Returns true, after queuing an error result, when the command names a user other than the
     * one stored in preferences. The comparison happens only when a user name was given and
     * isUserCheckExempt returns true; the sender's "no-user" stands for the stored empty name.
     * Example: intended "no-user" with stored "" compares equal and passes; intended "u1" with
     * stored "" is rejected.
     */
    private boolean checkIntendedUser(String messageId, String type, String userName, JSONObject dataObj) throws JSONException {
        String currentUserName = new PreferenceStore(context).getUserName();
        if (userName != null && isUserCheckExempt(type, dataObj, currentUserName)) {
            if(userName.equals("no-user")) {
                userName = "";
            }
            if (!userName.equals(currentUserName)) {
                AppLogger.error("PushMessageManager", "Intended user ('" + userName + "') is different from current user ('" + currentUserName + "').");
                sendResult(messageId, type, getUserMismatchJson(userName, currentUserName));
                return true;
            }
        }
        return false;
    }

    /**
     * Returns true when the intended user must be checked: the type is listed in
     * directCommandTypes, or it is a policy change scoped to a user or profile.
     */
    private boolean isUserCheckExempt(String type, JSONObject dataObj, String currentUserName) {
        for (String exempt : directCommandTypes) {
            if (exempt.equals(type)) {
                return true;
            }
        }
        return isUserScopedPolicy(type, dataObj, currentUserName);
    }

    // Command types whose intended user is compared with the current user
    private static final String[] directCommandTypes = {
            "app_install",
            "app_uninstall",
            "set_email",
            "enforce_screen_lock",
            "set_policy_features",
            "set_profile",
            "text_message",
            "vpn_configuration",
            "app_restore"
        };


    /**
     * True only for add_policy or remove_policy whose data has from equal to profile or user while
     * the stored user name is not empty. A missing from key throws JSONException, which is logged
     * and yields false, so the user check is skipped.
     */
    private boolean isUserScopedPolicy(String type, JSONObject dataObj, String currentUserName) {
        if ("add_policy".equals(type) || "remove_policy".equals(type)) {
            if (dataObj != null) {
                try {
                    String from = dataObj.getString("from");
                    if (("profile".equals(from) || "user".equals(from))
                            && !currentUserName.equals("")) {
                        return true;
                    }
                } catch (JSONException jsonException) {
                    AppLogger.errorWithCause("PushMessageManager", "Cannot find 'from' at " + type, jsonException);
                }
            }
        }
        return false;
    }


    /**
     * Stamps the message with the current process id instead of deleting it. Later passes of
     * process then treat it as already running, bump its try count and delete it through
     * processStuckMessage once that passes 8. The fail-too-many result is sent only if a handler
     * can still be built for its type.
     */
    private void discardMessage(PushMessage message) {
        AppLogger.debug("PushMessageManager", "discardMessage, message=" + message);
        message.setProcessId(Util.getProcessId());
        pushMessageQueue.updateItem(message);
        PushMessageHandler handler = getHandler(message);
        if (handler != null) {
            handler.sendResult(getFailedTooManyJson(message.getFailCount()));
        }
    }

    /**
     * Error result carrying the fail count; a JSON failure is logged and the partly built object
     * is returned.
     */
    private JSONObject getFailedTooManyJson(int failCount) {
        JSONObject failedTooManyData = new JSONObject();
        try {
            failedTooManyData.put("status", "error");
            failedTooManyData.put("message", "push message is failed too many times, processing is aborted.");
            JSONObject data = new JSONObject();
            data.put("failCount", failCount);
            failedTooManyData.put("data", data);
        } catch (JSONException jsonException) {
            AppLogger.errorWithCause("PushMessageManager", "JSONException at getFailedTooManyJson", jsonException);
        }
        return failedTooManyData;
    }

    /**
     * Fail result for command data that is not valid JSON.
     */
    private JSONObject getUnparsableDataJson() throws JSONException {
        JSONObject result = new JSONObject();
        result.put("status", "fail");
        JSONObject data = new JSONObject();
        data.put("data", "data cannot be parsed.");
        result.put("data", data);
        return result;
    }

    /**
     * Public entry for callers that could not build a push message; JSON errors while building the
     * result are only logged.
     */
    public void onInvalidPushMessage(String messageId, String type, String errorMessage) {
        try {
            JSONObject resultData = getInvalidPushJson(errorMessage);
            sendResult(messageId, type, resultData);
        } catch (JSONException e) {
            AppLogger.errorWithCause("PushMessageManager", "invalidPushMessageReceived: ", e);
        }

    }

    /**
     * Fail result whose data names the reason the message could not be created.
     */
    private JSONObject getInvalidPushJson(String errorMessage) throws JSONException {
        JSONObject result = new JSONObject();
        result.put("status", "fail");
        JSONObject data = new JSONObject();
        data.put("push-message", "cannot create push message - " + errorMessage);
        result.put("data", data);
        return result;

    }

    /**
     * An empty current name is reported as "no-user", the same form the sender uses and
     * checkIntendedUser maps back to "".
     */
    private JSONObject getUserMismatchJson(String intendedUserName, String currentUserName) throws JSONException {
        if(currentUserName.equals("")) {
            currentUserName = "no-user";
        }

        JSONObject result = new JSONObject();
        result.put("status", "error");
        result.put("message",
                "Intended user ('" +
                        intendedUserName +
                        "') is different from current user ('" +
                        currentUserName + "').");
        JSONObject data = new JSONObject();
        data.put("userName", intendedUserName);
        result.put("data", data);
        return result;
    }

    /**
     * Stamps the message with this process id and saves it before running the handler, so later
     * passes of process can tell it was started. A type with no handler is marked failed with
     * count 2, which makes the next pass discard it. An exception raises the fail count by one and
     * marks the message failed, so the next pass retries it while the count stays below 2.
     */
    private void processMessage(PushMessage message) {
        AppLogger.debug("PushMessageManager", "processMessage, message=" + message);
        message.setProcessId(Util.getProcessId());
        pushMessageQueue.updateItem(message);

        PushMessageHandler handler = getHandler(message);
        try {
            if (handler != null) {
                handler.run();
            } else {
                AppLogger.error("PushMessageManager", "Cannot get handler for " + message.getType());
                markFailed(message, 2);
            }
        } catch (Exception e) {
            AppLogger.errorWithCause("PushMessageManager", "Exception at process message", e);
            markFailed(message, message.getFailCount() + 1);
        }
    }

    /**
     * Runs a text message straight away without queuing it. The process id is set on the object
     * only and never saved, and failures are only logged, so there is no retry and no result.
     */
    private void processNewTextMessage(PushMessage message) {
        AppLogger.debug("PushMessageManager", "processNewTextMessage, message=" + message);
        message.setProcessId(Util.getProcessId());

        PushMessageHandler handler = getNewTextMessageHandler(message);
        try {
            if (handler != null) {
                handler.run();
            } else {
                AppLogger.error("PushMessageManager", "Cannot get handler for " + message.getType());
            }
        } catch (Exception e) {
            AppLogger.errorWithCause("PushMessageManager", "Exception at process new text message", e);
        }
    }

    /**
     * Tagging with PROCESS_ID_FAILED makes the next pass of process treat the item as a failed run
     * rather than as unstarted or running here.
     */
    private void markFailed(PushMessage message, int failCount) {
        message.setFailCount(failCount);
        message.setProcessId(PushMessage.PROCESS_ID_FAILED);
        pushMessageQueue.updateItem(message);
    }

    /**
     * Wraps the data in a PushResult and hands it to the result client; the data is logged at
     * error level in every case.
     */
    private void sendResult(String messageId, String type, JSONObject data) {
        AppLogger.error("PushMessageManager", "resultData=" + data);
        try {
            resultSender.enqueue(new PushResult(messageId, type, data));
        } catch (InvalidPushResultException e) {
            // Can not send result, messageId is null
            AppLogger.errorWithCause("PushMessageManager", "InvalidPushResultException at sendResult. messageId is null, cannot send result", e);
        }
    }

    /**
     * Deletes the item by queue id and then, if a handler can be built for its type, reports the
     * try count through that handler.
     */
    private void processStuckMessage(PushMessage message) {
        AppLogger.debug("PushMessageManager", "process stuck , message =" + message);
        pushMessageQueue.deleteItem(message.getQueueId());

        PushMessageHandler handler = getHandler(message);
        if (handler != null) {
            handler.sendResult(getTryFailTooManyJson(message.getTryCount()));
        }
    }

    /**
     * Fail result carrying the try count; like getFailedTooManyJson, it returns whatever was built
     * if JSON fails.
     */
    private JSONObject getTryFailTooManyJson(int tryCount) {
        JSONObject tryFailTooManyData = new JSONObject();
        try {
            tryFailTooManyData.put("status", "fail");
            tryFailTooManyData.put("message", "Too many attempts to process push message, processing is aborted.");
            JSONObject data = new JSONObject();
            data.put("tryCount", tryCount);
            tryFailTooManyData.put("data", data);
        } catch (JSONException jsonException) {
            AppLogger.errorWithCause("PushMessageManager", "JSONException at getTryFailTooManyJson", jsonException);
        }
        return tryFailTooManyData;
    }


    /**
     * The text goes under data.type, whether it explains a null type, an unknown type or too many
     * tries.
     */
    private JSONObject getUnsupportedTypeJson(String message) throws JSONException {
        JSONObject result = new JSONObject();
        result.put("status", "fail");
        JSONObject data = new JSONObject();
        data.put("type", message);
        result.put("data", data);
        return result;
    }

    /**
     * Entry for a raw command. The JSON must hold _id and commandType; if either is missing, the
     * outer catch only logs and no result is sent. The value passed as messageId is used as the
     * push message type throughout, while _id becomes the message id. userName and commandData are
     * optional. After the null-type and user checks, a new_command whose commandType is
     * text_message goes to dispatchNewTextMessage and everything else goes to dispatchMessage. Bad
     * commandData or a rejected PushMessage is answered with a fail result.
     */
    public void handleDeviceCommand(String deviceCommand, String messageId) {
        try {
            if (deviceCommand == null) {
                AppLogger.error("PushMessageManager", "Cannot get 'deviceCommand'");
                return;
            }

            JSONObject deviceCommandJsonObj = new JSONObject(deviceCommand);
            String id = deviceCommandJsonObj.getString("_id");

            JSONObject dataObj = null;
            String userName = deviceCommandJsonObj.optString("userName", null);
            String dataStr = deviceCommandJsonObj.optString("commandData", null);
            String commandType = deviceCommandJsonObj.getString("commandType");

            // Stops here on a null type; the result already queued carries _id as its id.
            if (rejectNullType(id, messageId)) {
                return;
            }

            try {
                if (dataStr != null) {
                    // Absent commandData leaves dataObj null, and the user check and PushMessage
                    // receive it that way.
                    dataObj = new JSONObject(dataStr);
                }
                if (checkIntendedUser(id, messageId, userName, dataObj)) {
                    return;
                }

                AppLogger.info("PushMessageManager", "intendedUser=" + userName + ", messageId=" + id + ", type=" + messageId + ", data=" + dataObj);
                PushMessage pushCommand = new PushMessage(id, messageId, dataObj);
                if ("new_command".equals(messageId) && "text_message".equals(commandType)) {
                    dispatchNewTextMessage(pushCommand);
                    if ("new_command".equals(messageId)) {
                        AppLogger.debug("PushMessageManager", "new command received" + pushCommand);
                    }
                } else {
                    dispatchMessage(pushCommand);
                }

            } catch (JSONException e) {
                AppLogger.warnWithCause("PushMessageManager", "Invalid push message data!", e);
                sendResult(id, messageId, getUnparsableDataJson());
            } catch (InvalidPushMessageException e) {
                AppLogger.warnWithCause("PushMessageManager", "Invalid push message: " + e.getMessage(), e);
                sendResult(id, messageId, getInvalidPushJson(e.getMessage()));
            }
        } catch (JSONException e) {
            AppLogger.errorWithCause("PushMessageManager", "JSONException", e);
        }
    }

    /**
     * Checks that the type has a handler, scans the queue for earlier copies with the same id,
     * then queues the message and runs it at once. The handler built here only decides whether the
     * type is supported; processMessage builds its own instance. A message that passes the repeat
     * check but has no handler is answered as unsupported and is never queued.
     */
    public void dispatchMessage(PushMessage pushMessage) throws JSONException {
        PushMessageHandler handler = getHandler(pushMessage);
        List<PushMessage> sameMessages = pushMessageQueue.getAllQueuedItems();
        for (PushMessage message : sameMessages) {
            // This compares ids with equals. For each queued item that matches, the try count is
            // bumped. Once the count passes 8, the queued copy is deleted and reported, and
            // dispatch stops there.
            if (message.getId().equals(pushMessage.getId())) {
                pushMessage.setTryCount(pushMessage.getTryCount() + 1);
                pushMessageQueue.updateItem(pushMessage);
                AppLogger.debug("PushMessageManager", "try same command fail");
            }
            if (pushMessage.getTryCount() > 8) {
                AppLogger.warn("PushMessageManager", "too many try same process " + pushMessage.getTryCount());
                pushMessageQueue.deleteItem(message.getQueueId());
                // The result reuses the unsupported-type shape, with the try-limit text under
                // data.type.
                sendResult(pushMessage.getId(), pushMessage.getType(), getUnsupportedTypeJson("push message try too many times"));
                return;
            }
        }
        if (handler == null) {
            AppLogger.warn("PushMessageManager", "Cannot find correct handler for push message: " + pushMessage.getType());
            sendResult(pushMessage.getId(), pushMessage.getType(), getUnsupportedTypeJson("push message type is not supported."));
        } else {
            // Pushed onto the queue before the run, so the item stays there for process to retry
            // or drop should the run fail.
            pushMessageQueue.pushItem(pushMessage);
            processMessage(pushMessage);
        }
    }

    /**
     * Builds the new_text_message handler for the message and runs it without queuing; if no
     * handler can be built, an unsupported result is sent.
     */
    public void dispatchNewTextMessage(PushMessage pushMessage) throws JSONException {

        PushMessageHandler handler = getNewTextMessageHandler(pushMessage);
        if (handler == null) {
            AppLogger.warn("PushMessageManager", "Cannot find correct handler for push message: " + pushMessage.getType());
            sendResult(pushMessage.getId(), pushMessage.getType(), getUnsupportedTypeJson("push message type is not supported."));
        } else {
            processNewTextMessage(pushMessage);
        }
    }

    /**
     * Always looks up the class registered for new_text_message, whatever the message type. Like
     * getHandler, it needs a constructor taking (Context, PushMessage) and returns null, after
     * logging, when reflection fails.
     */
    public PushMessageHandler getNewTextMessageHandler(PushMessage pushMessage) {

        Class<? extends PushMessageHandler> newTextMessageHandlerClass = handlerClasses.get("new_text_message");
        if (newTextMessageHandlerClass == null) {
            AppLogger.notice("PushMessageManager", "newTextMessageHandlerClass is null for " + pushMessage);
            return null;
        }
        PushMessageHandler handler = null;
        try {
            Constructor<? extends PushMessageHandler> constructor = null;

            constructor = newTextMessageHandlerClass
                    .getDeclaredConstructor(new Class[]{
                            Context.class,
                            PushMessage.class
                    });
            handler = constructor.newInstance(new Object[]{
                    context,
                    pushMessage
            });
        } catch (InstantiationException instantiationException) {
            AppLogger.errorWithCause("PushMessageManager", "InstantiationException at getHandlerInstanceFor", instantiationException);
        } catch (IllegalAccessException illegalAccessException) {
            AppLogger.errorWithCause("PushMessageManager", "IllegalAccessException at getHandlerInstanceFor", illegalAccessException);
        } catch (NoSuchMethodException noSuchMethodException) {
            AppLogger.errorWithCause("PushMessageManager", "NoSuchMethodException at getHandlerInstanceFor", noSuchMethodException);
        } catch (InvocationTargetException invocationTargetException) {
            AppLogger.errorWithCause("PushMessageManager", "InvocationTargetException at getHandlerInstanceFor", invocationTargetException);
        }
        return handler;
    }

    /**
     * Builds a fresh handler on each call from the class registered for the message type. Returns
     * null for an unknown type or when reflection fails, and every caller treats null as no
     * handler.
     */
    public PushMessageHandler getHandler(PushMessage pushMessage) {
        Class<? extends PushMessageHandler> handlerClass = handlerClasses.get(pushMessage.getType());
        if (handlerClass == null) {
            AppLogger.notice("PushMessageManager", "handlerClass is null for " + pushMessage);
            return null;
        }
        PushMessageHandler handler = null;
        try {
            Constructor<? extends PushMessageHandler> constructor = null;

            constructor = handlerClass
                    .getDeclaredConstructor(new Class[]{
                            Context.class,
                            PushMessage.class
                    });
            // An exception thrown by the handler constructor arrives wrapped in
            // InvocationTargetException and ends in a null result.
            handler = constructor.newInstance(new Object[]{
                    context,
                    pushMessage
            });
        } catch (InstantiationException instantiationException) {
            AppLogger.errorWithCause("PushMessageManager", "InstantiationException at getHandlerInstanceFor", instantiationException);
        } catch (IllegalAccessException illegalAccessException) {
            AppLogger.errorWithCause("PushMessageManager", "IllegalAccessException at getHandlerInstanceFor", illegalAccessException);
        } catch (NoSuchMethodException noSuchMethodException) {
            AppLogger.errorWithCause("PushMessageManager", "NoSuchMethodException at getHandlerInstanceFor", noSuchMethodException);
        } catch (InvocationTargetException invocationTargetException) {
            AppLogger.errorWithCause("PushMessageManager", "InvocationTargetException at getHandlerInstanceFor", invocationTargetException);
        }
        return handler;
    }


}
