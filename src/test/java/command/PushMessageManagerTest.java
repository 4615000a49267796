package command;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.lannomex.android.bormdm.app.PrefManager;
import com.lannomex.android.bormdm.app.QueueDatabase;
import com.lannomex.android.bormdm.app.pushmessage.MyFirebaseInstanceIdService;
import com.lannomex.android.bormdm.app.pushmessage.PushMessage;
import com.lannomex.android.bormdm.app.pushmessage.handlers.*;
import com.lannomex.android.bormdm.app.pushmessage.result.PushResult;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowProcess;

import app.push.PushResultClient;
import app.queue.QueueStore;
import testing.ProcessCaches;
import server.ManagementServer;

@RunWith(RobolectricTestRunner.class)
public class PushMessageManagerTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final ManagementServer server = new ManagementServer();

    @Before
    public void forgetProcessCaches() throws Exception {
        ProcessCaches.reset();
    }

    @After
    public void stopServer() throws Exception {
        server.stop();
    }

    /** The data of a push as the server sends it: the type and the device command as JSON text. */
    private static Map<String, String> push(String id, String type, String data, String userName) throws Exception {
        Map<String, String> push = new HashMap<>();
        if (type != null) {
            push.put("type", type);
        }
        push.put("deviceCommand", new JSONObject().put("_id", id).put("commandType", String.valueOf(type))
                .put("commandData", data).putOpt("userName", userName).toString());
        return push;
    }

    private List<ManagementServer.Received> requests(String methodAndPath) {
        List<ManagementServer.Received> found = new ArrayList<>();
        for (ManagementServer.Received r : server.received()) {
            if ((r.method + " " + r.path).equals(methodAndPath)) {
                found.add(r);
            }
        }
        return found;
    }

    private ManagementServer.Received await(String methodAndPath) throws Exception {
        for (int i = 0; i < 800 && requests(methodAndPath).isEmpty(); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(50);
            if (i % 40 == 39) {
                // The agent's scheduled queue pass: sends a result that a pass skipped while an
                // earlier result left the queue.
                PushResultClient.fromContext(app).process();
            }
        }
        assertTrue(methodAndPath + " not among " + server.received(), !requests(methodAndPath).isEmpty());
        return requests(methodAndPath).get(0);
    }

    private QueueDatabase<PushResult> resultQueue() {
        return new QueueStore(app).pushResultQueue(new PrefManager(app).getUserName());
    }

    /** The results waiting in the queue (no server address is set), by message id. */
    private Map<String, String> queuedResults() {
        Map<String, String> results = new HashMap<>();
        for (PushResult result : resultQueue().getAllQueuedItems()) {
            results.put(result.getMessageId(), result.getType() + " " + result.getData());
        }
        return results;
    }

    @Test
    public void pushFromFirebaseReachesServerOnce() throws Exception {
        server.answer("PUT /devicescommands/s1", "{\"status\":\"success\"}");
        new PrefManager(app).setServerUrl(server.start());

        // As Firebase does: every service of the manifest that takes messaging events gets it.
        Intent event = new Intent(FirebaseMessagingService.ACTION_MESSAGING_EVENT).setPackage(app.getPackageName());
        for (ResolveInfo info : app.getPackageManager().queryIntentServices(event, 0)) {
            FirebaseMessagingService.deliver(app, Class.forName(info.serviceInfo.name)
                    .asSubclass(FirebaseMessagingService.class), push("s1", "status_request", "{}", null));
        }

        JSONObject body = new JSONObject(await("PUT /devicescommands/s1").body);
        assertEquals("status_request", body.getString("type"));
        assertEquals("success", body.getJSONObject("data").getString("status"));
        assertTrue(body.getJSONObject("data").getJSONObject("payload").has("osVersion"));
        // The server took it: the result leaves the queue, and no second copy is sent.
        for (int i = 0; i < 400 && resultQueue().getItemCount() > 0; i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(50);
        }
        assertEquals(0, resultQueue().getItemCount());
        assertEquals(0, new QueueStore(app).pushMessageQueue().getItemCount());
        assertEquals(1, server.received().size());
    }

    @Test
    public void everyRegisteredTypeRunsItsHandlerAndReportsToServer() throws Exception {
        // type, handler class, type of the result sent ("" = its own). The location and indoor
        // results wait for a position fix or a Wi-Fi scan; new_command fetches its command (here a
        // status request) from the server and runs it.
        Object[][] table = {
                {"location_request", LocationHandler.class, null},
                {"indoor_request", IndoorHandler.class, null},
                {"app_install", AppInstallHandler.class, ""},
                {"app_uninstall", AppUninstallHandler.class, ""},
                {"app_most_usage", AppMostUsageHandler.class, ""},
                {"app_last_usage", AppLastUsageHandler.class, ""},
                {"app_usage_per_month", AppMonthlyUsageHandler.class, ""},
                {"wipe_logs", WipeAgentDataHandler.class, ""},
                {"wipe_logs_custom", WipeAgentDataHandler.class, ""},
                {"lock_screen_now", ScreenLockHandler.class, ""},
                {"enforce_screen_lock", EnforcePasswordChangeHandler.class, ""},
                {"text_message", TextMessageHandler.class, ""},
                {"status_request", StatusRequestHandler.class, ""},
                {"set_profile", SetProfilePolicyHandler.class, ""},
                {"add_policy", AddPolicyHandler.class, ""},
                {"remove_policy", RemovePolicyHandler.class, ""},
                {"set_email", EmailHandler.class, ""},
                {"set_policy_features", SetPolicyFeatureHandler.class, ""},
                {"vpn_configuration", VpnConfigHandler.class, ""},
                {"enable_mdm_lost_mode", EnablePelleTiaHandler.class, ""},
                {"disable_mdm_lost_mode", DisablePelleTiaHandler.class, ""},
                {"set_default_policy", SetDefaultPolicyHandler.class, ""},
                {"start_app", StartAppHandler.class, ""},
                {"stop_app", StopAppHandler.class, ""},
                {"debug_logs", CollectDebugLogsHandler.class, ""},
                {"new_version", UpdateVersionHandler.class, ""},
                {"new_command", NewCommandHandler.class, "status_request"},
                {"lock_device", LockDeviceHandler.class, ""},
                {"unlock_device", UnlockDeviceHandler.class, ""},
                {"quick_support", QuickSupportHandler.class, ""},
                {"new_text_message", NewTextMessageHandler.class, ""},
                {"set_sim_cards", SetSimCardsHandler.class, ""},
                {"text_message_status", TextMessageStatusHandler.class, ""},
                {"policy_updated", PolicyUpdateHandler.class, ""},
                {"Live Tracking", LiveTrackingHandler.class, ""},
                {"change_password_now", ResetPasswordHandler.class, ""},
                {"remove_profile", RemoveProfileHandler.class, ""},
                {"apps_installed", AppsInstalledHandler.class, ""},
                {"update_settings", UpdateSettingsHandler.class, ""},
                {"pref_update", UpdatePrefsHandler.class, ""},
                {"generic_notification", GenericNotificationHandler.class, ""},
                {"ring_device", RingDeviceHandler.class, ""},
                {"refresh_kiosk", RefreshKioskHandler.class, ""},
                {"fetch_system_apps", FetchSystemAppsHandler.class, ""},
                {"check_agreement", CheckAgreementHandler.class, ""},
                {"check_samsung_knox_api", CheckSamsungKnoxApiHandler.class, ""},
                {"reboot", DeviceRebootHandler.class, ""},
                {"power_off", DevicePowerOffHandler.class, ""},
                {"wipe_device", WipeDeviceHandler.class, ""},
                {"wipe_agent_data", WipeAgentDataHandler.class, ""},
                {"unenroll", UnenrollHandler.class, ""},
                {"logout_user", LogoutHandler.class, ""},
        };
        for (int i = 0; i < table.length; i++) {
            server.answer("PUT /devicescommands/t" + i, "{\"status\":\"success\"}");
            server.answer("GET /devicescommands/t" + i, new JSONObject().put("_id", "t" + i)
                    .put("commandType", "status_request").put("commandData", "{}").toString());
        }
        String url = server.start();
        PushMessageManager manager = new PushMessageManager(app);
        for (int i = 0; i < table.length; i++) {
            String type = (String) table[i][0];
            // "start": false keeps quick support from playing the notification sound, which the
            // host does not have.
            String data = type.equals("quick_support") ? "{\"start\":false}" : "{}";
            assertEquals(type, table[i][1], manager.getHandler(new PushMessage("t" + i, type)).getClass());
            // Wiping agent data, unenrolling and logging out clear the stored server address.
            new PrefManager(app).setServerUrl(url);
            FirebaseMessagingService.deliver(app, MyFirebaseInstanceIdService.class, push("t" + i, type, data, null));
            if (table[i][2] != null) {
                String resultType = table[i][2].equals("") ? type : (String) table[i][2];
                assertEquals(resultType, new JSONObject(await("PUT /devicescommands/t" + i).body).getString("type"));
            }
        }
        assertEquals(52, table.length);
    }

    @Test
    public void unknownUntypedForeignAndUnparsableMessagesAreRejectedUnqueued() throws Exception {
        PushMessageManager manager = new PushMessageManager(app);
        manager.handleDeviceCommand(push("u1", "bogus", "{}", null).get("deviceCommand"), "bogus");
        manager.handleDeviceCommand(push("u2", "security_report", "{}", null).get("deviceCommand"), "security_report");
        manager.handleDeviceCommand(push("u3", null, "{}", null).get("deviceCommand"), null);
        manager.handleDeviceCommand(push("u4", "app_install", "{}", "bob").get("deviceCommand"), "app_install");
        manager.handleDeviceCommand(push("u5", "status_request", "not json", null).get("deviceCommand"), "status_request");

        Map<String, String> results = queuedResults();
        assertEquals(5, results.size());
        assertEquals("bogus {\"data\":{\"push-message\":\"cannot create push message - Invalid type: bogus\"},"
                + "\"status\":\"fail\"}", results.get("u1"));
        assertEquals("security_report {\"data\":{\"type\":\"push message type is not supported.\"},"
                + "\"status\":\"fail\"}", results.get("u2"));
        assertEquals("null {\"data\":{\"type\":\"type cannot be null.\"},\"status\":\"fail\"}", results.get("u3"));
        assertTrue(results.get("u4"), results.get("u4").contains(
                "Intended user ('bob') is different from current user ('no-user')."));
        assertEquals("status_request {\"data\":{\"data\":\"data cannot be parsed.\"},\"status\":\"fail\"}",
                results.get("u5"));
        assertEquals(0, new QueueStore(app).pushMessageQueue().getItemCount());
    }

    @Test
    public void failedMessageIsRetriedOnceAndStuckOrTwiceFailedMessagesAreDropped() throws Exception {
        ShadowProcess.setPid(4711);
        QueueDatabase<PushMessage> queue = new QueueStore(app).pushMessageQueue();
        PushMessage failedTwice = new PushMessage("r1", "status_request");
        failedTwice.setProcessId(PushMessage.PROCESS_ID_FAILED);
        failedTwice.setFailCount(2);
        PushMessage failedOnce = new PushMessage("r2", "status_request");
        failedOnce.setProcessId(PushMessage.PROCESS_ID_FAILED);
        failedOnce.setFailCount(1);
        PushMessage stuck = new PushMessage("r3", "status_request");
        stuck.setProcessId(4711);
        stuck.setTryCount(8);
        PushMessage running = new PushMessage("r4", "status_request");
        running.setProcessId(4711);
        running.setTryCount(3);
        for (PushMessage message : new PushMessage[]{running, failedTwice, failedOnce, stuck}) {
            queue.pushItem(message);
        }

        // A message removed during a pass shifts the rest, which wait for the next pass.
        PushMessageManager manager = new PushMessageManager(app);
        assertEquals(1, manager.process() + manager.process());
        // The status request gathers its report off the calling thread.
        for (int i = 0; i < 400 && (queuedResults().size() < 3 || queue.getItemCount() > 1); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(50);
        }

        Map<String, String> results = queuedResults();
        assertEquals(results.toString(), 3, results.size());
        assertTrue(results.get("r1"), results.get("r1").contains("push message is failed too many times")
                && results.get("r1").contains("\"failCount\":2"));
        assertTrue(results.get("r2"), results.get("r2").contains("\"status\":\"success\""));
        assertTrue(results.get("r3"), results.get("r3").contains("Too many attempts")
                && results.get("r3").contains("\"tryCount\":9"));
        // Only the message still running in this process stays, one try more for each pass.
        List<PushMessage> left = queue.getAllQueuedItems();
        assertEquals(1, left.size());
        assertEquals("r4", left.get(0).getId());
        assertEquals(5, left.get(0).getTryCount());
    }
}
