package com.lannomex.android.bormdm.app.pushmessage.handlers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.BatteryManager;
import android.os.Build;
import android.os.UserManager;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.lannomex.android.bormdm.app.PrefManager;
import com.lannomex.android.bormdm.app.Util;
import com.lannomex.android.bormdm.app.pushmessage.MyFirebaseMsgServiceDirectBoot;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import server.ManagementServer;
import testing.ProcessCaches;

@RunWith(RobolectricTestRunner.class)
public class StatusRequestHandlerTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final ManagementServer server = new ManagementServer();

    @Before
    public void forgetProcessCaches() throws Exception {
        ProcessCaches.reset();
    }

    @After
    public void tearDown() throws Exception {
        Util.setManagedMode(false);
        server.stop();
    }

    @Test
    public void aStatusRequestPushIsAnsweredWithTheDevicesValues() throws Exception {
        new PrefManager(app).setServerUrl(server.answer("PUT /devicescommands/c1", "{\"status\":\"success\"}").start());
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 42).putExtra(BatteryManager.EXTRA_SCALE, 100));
        // The only push service of the agent that takes commands works while the user is locked.
        shadowOf((UserManager) app.getSystemService(Context.USER_SERVICE)).setUserUnlocked(false);
        Map<String, String> data = new HashMap<>();
        data.put("type", "status_request");
        data.put("deviceCommand", "{\"_id\":\"c1\",\"commandType\":\"status_request\"}");
        FirebaseMessagingService.deliver(app, MyFirebaseMsgServiceDirectBoot.class, data);

        ManagementServer.Received answer = null;
        for (int i = 0; i < 400 && answer == null; i++) {
            ShadowLooper.idleMainLooper();
            for (ManagementServer.Received received : server.received()) {
                if (received.path.equals("/devicescommands/c1")) {
                    answer = received;
                }
            }
            Thread.sleep(50);
        }
        assertNotNull(server.received().toString(), answer);
        JSONObject payload = new JSONObject(answer.body).getJSONObject("data").getJSONObject("payload");
        assertEquals(42.0, payload.getDouble("batteryLevel"), 0.01);
        assertEquals(Build.MODEL, payload.getString("model"));
        assertEquals(Build.VERSION.SDK_INT, payload.getInt("sdkLevel"));
        assertEquals(new com.lannomex.android.bormdm.app.AndroidHelper(app).getDeviceSerial(), payload.getString("serialNumber"));
    }
}
