package com.lannomex.android.bormdm.app.pushmessage.handlers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;

import com.lannomex.android.bormdm.app.DeviceManagerFactory;
import com.lannomex.android.bormdm.app.KnoxManager;
import com.lannomex.android.bormdm.app.MdmDeviceAdmin;
import com.lannomex.android.bormdm.app.management.NotSupportedException;
import com.lannomex.android.bormdm.app.pushmessage.PushMessage;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;

import com.lannomex.android.bormdm.app.pushmessage.result.PushResult;
import app.push.PushResultClient;

@RunWith(RobolectricTestRunner.class)
public class EmailHandlerTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private final List<PushResult> results = new ArrayList<>();

    private PushResultClient recorder() {
        return new PushResultClient(context, "alice") {
            @Override
            public void enqueue(PushResult result) {
                results.add(result);
            }
        };
    }

    /** A Samsung device with the agent as admin: Knox is there, but its licence check refuses. */
    private void samsungWithRefusedLicence() {
        ShadowBuild.setManufacturer("samsung");
        shadowOf((DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE))
                .setActiveAdmin(new ComponentName(context, MdmDeviceAdmin.class));
        KnoxManager knox = new KnoxManager(context);
        knox.activateLicense();
        assertTrue(KnoxManager.isKnoxSupported());
        assertFalse(knox.isKnoxManaged());
    }

    @Test
    public void setEmailReachesTheMailManagerWhichRefusesWithoutAKnoxLicence() throws Exception {
        samsungWithRefusedLicence();
        JSONObject mail = new JSONObject().put("password", "pw").put("inComingProtocol", "imap")
                .put("inComingServerAddress", "imap.corp").put("inComingServerPort", 993)
                .put("outGoingProtocol", "smtp").put("outGoingServerAddress", "smtp.corp").put("outGoingServerPort", 587);
        EmailHandler handler = new EmailHandler(context, new PushMessage("m1", "set_email", mail));
        handler.setPushResultClient(recorder());

        handler.run();
        assertEquals("set_email", results.get(0).getType());
        assertEquals("Not applicable for this device.", results.get(0).getData().getJSONObject("data").getString("reason"));

        mail.remove("password");
        handler = new EmailHandler(context, new PushMessage("m2", "set_email", mail));
        handler.setPushResultClient(recorder());
        handler.run();
        assertEquals("error", results.get(1).getData().getString("status"));
    }

    @Test
    public void vpnConfigurationIsNotApplicableWhileTheKnoxProfilesStayBehindTheLicence() throws Exception {
        samsungWithRefusedLicence();
        shadowOf((DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE))
                .setDeviceOwner(new ComponentName(context, MdmDeviceAdmin.class));
        VpnConfigHandler handler = new VpnConfigHandler(context, new PushMessage("m2", "vpn_configuration",
                new JSONObject().put("profileName", "Corp").put("serverName", "vpn.corp").put("preSharedKey", "k")));
        handler.setPushResultClient(recorder());

        handler.run();
        assertEquals("Not applicable for this device.", results.get(0).getData().getJSONObject("data").getString("reason"));
        try {
            DeviceManagerFactory.getInstance().createFirewallManager(context).setFirewallRules(new ArrayList<>(), new ArrayList<>());
            throw new AssertionError("firewall rules need a Knox licence");
        } catch (NotSupportedException expected) {
        }
    }
}
