package com.lannomex.android.bormdm.app.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Intent;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.deskcenter.mobile.R;
import com.lannomex.android.bormdm.app.PrefManager;

import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

import server.ManagementServer;

@RunWith(RobolectricTestRunner.class)
public class EnrollmentActivityTest {

    static final String SIGNED_IN = "{\"user\":{\"username\":\"anna\",\"displayName\":\"Anna Berg\"},"
            + "\"token\":\"jwt-anna\",\"noUserToken\":\"jwt-device\"}";

    private final ManagementServer server = new ManagementServer();

    @After
    public void stop() throws Exception {
        server.stop();
    }

    /** Runs the main looper until the condition holds (background work runs on its own threads). */
    public static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 600 && !condition.getAsBoolean(); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(25);
        }
        ShadowLooper.idleMainLooper();
        assertTrue("condition not reached", condition.getAsBoolean());
    }

    static String message(Activity activity) {
        return ((TextView) activity.findViewById(R.id.enrollmentMessageTextView)).getText().toString();
    }

    /** The user types the server address, user name and password and presses the button. */
    static EnrollmentActivity login(String url, String user, String password) {
        EnrollmentActivity activity = Robolectric.buildActivity(EnrollmentActivity.class).setup().get();
        ((TextView) activity.findViewById(R.id.enrollmentServerUrlEditText)).setText(url);
        ((TextView) activity.findViewById(R.id.enrollmentUserNameEditText)).setText(user);
        ((TextView) activity.findViewById(R.id.enrollmentPasswordEditText)).setText(password);
        activity.findViewById(R.id.enrollmentLoginButton).performClick();
        return activity;
    }

    @Test
    public void appStartsAtTheLoginScreen() {
        Application app = RuntimeEnvironment.getApplication();
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        String name = app.getPackageManager().queryIntentActivities(launcher, 0).get(0).activityInfo.name;
        assertEquals(EnrollmentActivity.class.getName(), name);
        Activity activity = Robolectric.buildActivity(EnrollmentActivity.class).setup().get();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.enrollmentLoginLayout).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.enrollmentAgreementLayout).getVisibility());
    }

    @Test
    public void userEnrollsAndGoesOnOnceAdminIsAccepted() throws Exception {
        server.answer("POST /auth/signin", SIGNED_IN).answer("POST /devices", "{\"status\":\"success\",\"data\":\"{}\"}");
        EnrollmentActivity activity = login(server.start(), "anna", "secret");
        await(() -> server.received().size() >= 2 && activity.findViewById(R.id.enrollmentLoginButton).isEnabled());
        List<ManagementServer.Received> received = server.received();
        assertEquals("POST /auth/signin", received.get(0).method + " " + received.get(0).path);
        assertTrue(received.get(0).body, received.get(0).body.contains("\"secret\""));
        assertEquals("POST /devices", received.get(1).method + " " + received.get(1).path);
        PrefManager prefs = new PrefManager(activity);
        assertEquals("jwt-anna", prefs.getJwtToken());
        await(() -> prefs.getRegistrationId() != null);
        assertTrue(received.get(1).body.contains(prefs.getRegistrationId()));

        // Enrollment stops at the device-admin prompt; the user accepts it.
        ShadowActivity shadow = Shadows.shadowOf(activity);
        ShadowActivity.IntentForResult prompt = shadow.getNextStartedActivityForResult();
        assertEquals(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN, prompt.intent.getAction());
        ComponentName admin = prompt.intent.getParcelableExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN);
        Shadows.shadowOf(activity.getSystemService(DevicePolicyManager.class)).setActiveAdmin(admin);
        shadow.receiveResult(prompt.intent, Activity.RESULT_OK, null);
        assertEquals(PermissionsActivity.class.getName(), shadow.getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void emptyUserNameAndRefusedLoginShowTheirErrors() throws Exception {
        server.answer("POST /auth/signin", 401, "{\"message\":\"Invalid Credentials\"}");
        String url = server.start();
        EnrollmentActivity empty = login(url, "", "secret");
        String authFail = empty.getString(R.string.message_enroll_auth_fail);
        assertEquals(authFail, message(empty));
        assertTrue(server.received().isEmpty());

        EnrollmentActivity refused = login(url, "anna", "wrong");
        await(() -> message(refused).length() > 0);
        assertEquals(authFail, message(refused));
        assertTrue(TextUtils.isEmpty(new PrefManager(refused).getJwtToken()));
        assertEquals(1, server.received().size());
    }
}
