package com.lannomex.android.bormdm.app.activities;

import static com.lannomex.android.bormdm.app.activities.EnrollmentActivityTest.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.admin.DevicePolicyManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.TextView;

import com.deskcenter.mobile.R;
import com.lannomex.android.bormdm.app.MdmDeviceAdmin;
import com.lannomex.android.bormdm.app.PrefManager;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowActivity;

import server.ManagementServer;

@RunWith(RobolectricTestRunner.class)
public class BasicDashboardActivityTest {

    private final ManagementServer server = new ManagementServer();

    @After
    public void stop() throws Exception {
        server.stop();
    }

    /** The state enrollment leaves: signed in, device admin accepted. */
    static void enrolled(String serverUrl) {
        Context context = RuntimeEnvironment.getApplication();
        PrefManager prefs = new PrefManager(context);
        prefs.setServerUrl(serverUrl);
        prefs.setUserName("anna");
        prefs.setJwtToken("jwt-anna");
        prefs.setEnrollSuccess(Boolean.TRUE);
        Shadows.shadowOf(context.getSystemService(DevicePolicyManager.class))
                .setActiveAdmin(MdmDeviceAdmin.getComponentName(context));
    }

    @Test
    public void dashboardShowsTheUserAndItsButtonsAct() throws Exception {
        server.answer("POST /devicescommands/manual", "{\"status\":\"success\"}");
        enrolled(server.start());
        Activity dashboard = Robolectric.buildActivity(DashboardActivity.class).setup().get();
        assertEquals("anna", ((TextView) dashboard.findViewById(R.id.basicDashboardBottomUsernameTextview)).getText().toString());

        ShadowActivity shadow = Shadows.shadowOf(dashboard);
        dashboard.findViewById(R.id.basicQuickMessageButton).performClick();
        Intent next = shadow.getNextStartedActivity();
        assertEquals(BasicQuickMessageActivity.class.getName(), next.getComponent().getClassName());

        dashboard.findViewById(R.id.basicEmergencyCaseButton).performClick();
        await(() -> server.received().stream().anyMatch(r -> r.path.equals("/devicescommands/manual")));
        assertTrue(server.received().stream().anyMatch(r -> r.body.contains("Emergency")));
    }

    @Test
    public void aPhotoFromTheCameraReachesTheServer() throws Exception {
        server.answer("POST /textmessages", "{\"status\":\"success\"}");
        enrolled(server.start());
        new PrefManager(RuntimeEnvironment.getApplication()).setMessagingEnabled(true);
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Activity dashboard = Robolectric.buildActivity(DashboardActivity.class).setup().get();
        dashboard.findViewById(R.id.basicPhotoButton).performClick();

        // the camera app writes the photo where it was asked to and answers RESULT_OK
        ShadowActivity.IntentForResult camera = Shadows.shadowOf(dashboard).getNextStartedActivityForResult();
        Uri output = camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        Files.write(Paths.get(output.getPath()), "JFIF-photo".getBytes(StandardCharsets.UTF_8));
        Shadows.shadowOf(dashboard).receiveResult(camera.intent, Activity.RESULT_OK, new Intent().setData(output));

        await(() -> server.received().stream().anyMatch(r -> r.path.equals("/textmessages") && r.body.contains("JFIF-photo")));
    }

    @Test
    public void dashboardOfASignedOutDeviceGoesBackToEnrollment() {
        Activity dashboard = Robolectric.buildActivity(DashboardActivity.class).setup().get();
        Intent next = Shadows.shadowOf(dashboard).getNextStartedActivity();
        assertEquals(EnrollmentActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(dashboard.isFinishing());
    }
}
