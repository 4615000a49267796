package com.lannomex.android.bormdm.app.activities;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lannomex.android.bormdm.app.MdmDeviceAdmin;
import com.lannomex.android.bormdm.app.PrefManager;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;

import location.AgentCase;
import server.ManagementServer;

public class PelleTiaActivityTest extends AgentCase {

    private static void texts(View view, List<String> out) {
        if (view instanceof TextView) {
            out.add(((TextView) view).getText().toString());
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            texts(((ViewGroup) view).getChildAt(i), out);
        }
    }

    @Test
    public void lostModeOnShowsTheMessageAndLocksAndLostModeOffEndsIt() throws Exception {
        ActivityManager activityManager = context.getSystemService(ActivityManager.class);
        push("p1", "enable_mdm_lost_mode", "{\"password\":\"1234\",\"number\":\"+49 30 1234\",\"description\":\"Found me? Call\"}");
        Intent started = shadowOf(context).getNextStartedActivity();
        assertEquals(PelleTiaActivity.class.getName(), started.getComponent().getClassName());
        PelleTiaActivity screen = Robolectric.buildActivity(PelleTiaActivity.class, started).setup().get();
        List<String> shown = new ArrayList<>();
        texts(screen.getWindow().getDecorView(), shown);
        assertTrue(shown.toString(), shown.contains("Found me? Call") && shown.contains("+49 30 1234"));
        assertEquals(ActivityManager.LOCK_TASK_MODE_LOCKED, activityManager.getLockTaskModeState());
        await(2, null);

        push("p2", "disable_mdm_lost_mode", "{}");
        idle(0);
        assertTrue(screen.isFinishing());
        assertEquals(ActivityManager.LOCK_TASK_MODE_NONE, activityManager.getLockTaskModeState());
        assertEquals("-1", new PrefManager(context).getPelleTiaPassword());
        await(4, null);
        List<ManagementServer.Received> status = sentTo("/devices/.*/updatePelleTiaStatus");
        assertEquals(2, status.size());
        assertTrue(status.get(0).body, status.get(0).body.contains("true"));
        assertTrue(status.get(1).body, status.get(1).body.contains("false"));
    }

    @Test
    public void lostModeWithoutAPasswordIsRefusedAndShowsNothing() throws Exception {
        push("p3", "enable_mdm_lost_mode", "{\"description\":\"lost\"}");
        await(1, null);
        assertEquals("fail", result("p3").getString("status"));
        assertNull(shadowOf(context).getNextStartedActivity());
        assertEquals("-1", new PrefManager(context).getPelleTiaPassword());
    }

    @Test
    public void lostModeOnADeviceOwnerAllowsOnlyTheAgentLockTaskMode() throws Exception {
        DevicePolicyManager dpm = context.getSystemService(DevicePolicyManager.class);
        ComponentName admin = new ComponentName(context, MdmDeviceAdmin.class);
        shadowOf(dpm).setDeviceOwner(admin);
        push("p4", "enable_mdm_lost_mode", "{\"password\":\"1234\"}");
        assertEquals(PelleTiaActivity.class.getName(), shadowOf(context).getNextStartedActivity().getComponent().getClassName());
        assertArrayEquals(new String[]{context.getPackageName()}, dpm.getLockTaskPackages(admin));
    }
}
