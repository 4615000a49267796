package com.lannomex.android.bormdm.app.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lannomex.android.bormdm.app.PrefManager;
import com.lannomex.android.bormdm.app.pushmessage.PushMessage;

import command.PushMessageManager;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import location.Harness;
import server.ManagementServer;

@RunWith(RobolectricTestRunner.class)
public class PelleTiaActivityTest {

    private final Application context = RuntimeEnvironment.getApplication();
    private ManagementServer server;

    @Before
    public void setUp() throws Exception {
        server = Harness.server(context);
    }

    @After
    public void tearDown() throws Exception {
        server.stop();
    }

    private void push(String id, String type, String data) throws Exception {
        server.answer("/devicescommands/" + id, "{\"status\":\"success\"}");
        new PushMessageManager(context).dispatchMessage(new PushMessage(id, type, new JSONObject(data)));
    }

    private static void texts(View view, List<String> out) {
        if (view instanceof TextView) {
            out.add(((TextView) view).getText().toString());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }

    private List<String> statusSent() {
        List<String> bodies = new ArrayList<>();
        for (ManagementServer.Received r : server.received()) {
            if (r.path.matches("/devices/.*/updatePelleTiaStatus")) {
                bodies.add(r.body);
            }
        }
        return bodies;
    }

    @Test
    public void lostModeOnShowsTheMessageAndLocksAndLostModeOffEndsIt() throws Exception {
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        push("p1", "enable_mdm_lost_mode",
                "{\"password\":\"1234\",\"number\":\"+49 30 1234\",\"description\":\"Found me? Call\"}");
        Intent started = shadowOf(context).getNextStartedActivity();
        assertEquals(PelleTiaActivity.class.getName(), started.getComponent().getClassName());
        ActivityController<PelleTiaActivity> screen =
                Robolectric.buildActivity(PelleTiaActivity.class, started).setup();
        List<String> shown = new ArrayList<>();
        texts(screen.get().getWindow().getDecorView(), shown);
        assertTrue(shown.toString(), shown.contains("Found me? Call") && shown.contains("+49 30 1234"));
        assertEquals(ActivityManager.LOCK_TASK_MODE_LOCKED, activityManager.getLockTaskModeState());
        Harness.await(server, 2, null);
        assertEquals("1234", new PrefManager(context).getPelleTiaPassword());

        push("p2", "disable_mdm_lost_mode", "{}");
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(screen.get().isFinishing());
        assertEquals(ActivityManager.LOCK_TASK_MODE_NONE, activityManager.getLockTaskModeState());
        assertEquals("-1", new PrefManager(context).getPelleTiaPassword());
        Harness.await(server, 4, null);
        List<String> status = statusSent();
        assertEquals(2, status.size());
        assertTrue(status.get(0), status.get(0).contains("true"));
        assertTrue(status.get(1), status.get(1).contains("false"));
    }

    @Test
    public void lostModeWithoutAPasswordIsRefusedAndShowsNothing() throws Exception {
        push("p3", "enable_mdm_lost_mode", "{\"description\":\"lost\"}");
        List<ManagementServer.Received> sent = Harness.await(server, 1, null);
        assertEquals("fail", new JSONObject(sent.get(0).body).getJSONObject("data").getString("status"));
        assertEquals(null, shadowOf(context).getNextStartedActivity());
        assertEquals("-1", new PrefManager(context).getPelleTiaPassword());
    }
}
