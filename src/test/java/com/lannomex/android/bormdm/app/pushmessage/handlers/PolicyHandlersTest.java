package com.lannomex.android.bormdm.app.pushmessage.handlers;

import static app.policy2.PolicyManagerTest.deviceOwner;
import static app.policy2.PolicyManagerTest.policy;
import static org.junit.Assert.*;

import android.app.admin.DevicePolicyManager;
import android.content.Context;

import com.lannomex.android.bormdm.app.MdmDeviceAdmin;
import com.lannomex.android.bormdm.app.PrefManager;
import com.lannomex.android.bormdm.app.policy.Policy;
import com.lannomex.android.bormdm.app.pushmessage.PushMessage;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.policy2.PolicyManager;

@RunWith(RobolectricTestRunner.class)
public class PolicyHandlersTest {

    private final Context ctx = RuntimeEnvironment.getApplication();
    private DevicePolicyManager dpm;

    @Before
    public void setUp() {
        dpm = deviceOwner(ctx);
        new PrefManager(ctx).setLockedOutDevice(false);
        new PolicyManager(ctx).clearPolicies();
    }

    private void push(Class<? extends PushMessageHandler> type, String json) throws Exception {
        PushMessage message = new PushMessage("m1", "add_policy", new JSONObject(json)); // the handler decides
        type.getConstructor(Context.class, PushMessage.class).newInstance(ctx, message).run();
    }

    private static List<String> active() {
        List<String> out = new ArrayList<>();
        for (Policy p : PolicyManager.getPolicies()) out.add(p.getType() + ":" + p.getName());
        return out;
    }

    private boolean cameraOff() {
        return dpm.getCameraDisabled(MdmDeviceAdmin.getComponentName(ctx));
    }

    /** Job 2: each policy push changes the active policies as its handler says. */
    @Test
    public void policyPushesChangeActivePolicies() throws Exception {
        String camOff = "[{\"feature\":\"camera\",\"booleanValue\":false}]";
        push(SetProfilePolicyHandler.class, "{\"groupId\":\"g1\",\"profile\":{\"policies\":["
                + "{\"priority\":1,\"policyId\":" + policy("p1", camOff) + "},"
                + "{\"priority\":2,\"policyId\":" + policy("p2", "[]") + "}]}}");
        assertTrue(active().contains("profile:P p1") && active().contains("profile:P p2"));
        assertTrue(cameraOff());

        push(PolicyUpdateHandler.class, policy("p1", "[{\"feature\":\"camera\",\"booleanValue\":true}]").toString());
        assertFalse(cameraOff());

        push(AddPolicyHandler.class, "{\"from\":\"user\",\"policy\":" + policy("u1", camOff) + "}");
        assertTrue(active().contains("user:P u1"));
        push(RemovePolicyHandler.class, "{\"from\":\"user\",\"policy\":" + policy("u1", camOff) + "}");
        assertFalse(active().contains("user:P u1"));

        push(SetDefaultPolicyHandler.class, policy("d1", camOff).toString());
        push(SetDefaultPolicyHandler.class, policy("d2", "[{\"feature\":\"bluetooth\",\"numberValue\":1}]").toString());
        assertTrue(active().contains("default:P d2"));
        assertFalse(active().contains("default:P d1"));

        push(SetPolicyFeatureHandler.class, "{\"features\":" + camOff + "}");
        push(SetPolicyFeatureHandler.class, "{\"features\":[{\"feature\":\"bluetooth\",\"numberValue\":1}]}");
        int always = 0;
        for (Policy p : PolicyManager.getPolicies()) if (p.getType().equals("always")) always++;
        assertEquals(1, always);
        assertFalse(cameraOff());

        push(RemoveProfileHandler.class, "{\"groupId\":\"g1\"}");
        assertFalse(active().contains("profile:P p1") || active().contains("profile:P p2"));
        // survives a reload from disk
        new PolicyManager(ctx).applyPolicies(true);
        assertTrue(active().contains("default:P d2"));
    }

    /** A profile whose entries all fail to parse leaves the group's policies; an empty one clears them. */
    @Test
    public void badProfileKeepsGroupEmptyProfileClears() throws Exception {
        push(SetProfilePolicyHandler.class, "{\"groupId\":\"g1\",\"profile\":{\"policies\":["
                + "{\"priority\":1,\"policyId\":" + policy("p1", "[]") + "}]}}");
        push(SetProfilePolicyHandler.class, "{\"groupId\":\"g1\",\"profile\":{\"policies\":[{\"priority\":1,\"policyId\":{}}]}}");
        assertTrue(active().contains("profile:P p1"));
        push(SetProfilePolicyHandler.class, "{\"groupId\":\"g1\",\"profile\":{\"policies\":[]}}");
        assertFalse(active().contains("profile:P p1"));
    }
}
