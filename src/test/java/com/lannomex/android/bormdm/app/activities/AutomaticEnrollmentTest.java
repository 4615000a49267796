package com.lannomex.android.bormdm.app.activities;

import static com.lannomex.android.bormdm.app.activities.EnrollmentActivityTest.SIGNED_IN;
import static com.lannomex.android.bormdm.app.activities.EnrollmentActivityTest.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.admin.DevicePolicyManager;
import android.content.Context;
import android.content.Intent;
import android.os.PersistableBundle;

import com.lannomex.android.bormdm.app.MdmDeviceAdmin;
import com.lannomex.android.bormdm.app.ProvisioningSuccessActivity;

import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import server.ManagementServer;

/** QR-code and zero-touch enrollment: provisioning hands the admin extras to the agent. */
@RunWith(RobolectricTestRunner.class)
public class AutomaticEnrollmentTest {

    private final ManagementServer server = new ManagementServer()
            .answer("POST /devices", "{\"status\":\"success\",\"data\":\"{}\"}");

    @After
    public void stop() throws Exception {
        server.stop();
    }

    /** Provisioning succeeded with these admin extras; the agent signs in and enrolls on its own. */
    private List<ManagementServer.Received> provision(PersistableBundle extras) throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Shadows.shadowOf(context.getSystemService(DevicePolicyManager.class))
                .setDeviceOwner(MdmDeviceAdmin.getComponentName(context));
        Intent done = new Intent(DevicePolicyManager.ACTION_PROVISIONING_SUCCESSFUL)
                .putExtra(DevicePolicyManager.EXTRA_PROVISIONING_ADMIN_EXTRAS_BUNDLE, extras);
        Activity success = Robolectric.buildActivity(ProvisioningSuccessActivity.class, done).setup().get();
        Intent next = Shadows.shadowOf(success).getNextStartedActivity();
        assertEquals(EnrollmentActivity.class.getName(), next.getComponent().getClassName());
        Robolectric.buildActivity(EnrollmentActivity.class, next).setup();
        await(() -> server.received().stream().anyMatch(r -> r.path.equals("/devices")));
        return server.received();
    }

    @Test
    public void qrCodeEnrolls() throws Exception {
        server.answer("POST /qrcode/signin", SIGNED_IN);
        PersistableBundle extras = new PersistableBundle();
        extras.putString("server_url", server.start());
        extras.putString("qr_code", "qr-1234");
        extras.putString("no_user_token", "nut-1");
        List<ManagementServer.Received> received = provision(extras);
        assertEquals("/qrcode/signin", received.get(0).path);
        assertTrue(received.get(0).body, received.get(0).body.contains("qr-1234"));
    }

    @Test
    public void zeroTouchEnrolls() throws Exception {
        server.answer("POST /androidEnterprise/zeroTouch/enroll", SIGNED_IN);
        PersistableBundle extras = new PersistableBundle();
        extras.putString(EnrollmentActivity.ZERO_TOUCH_SERVER_URL, server.start());
        extras.putString(EnrollmentActivity.ZERO_TOUCH_ENROLL_TOKEN, "zt-token");
        List<ManagementServer.Received> received = provision(extras);
        assertEquals("/androidEnterprise/zeroTouch/enroll", received.get(0).path);
    }
}
