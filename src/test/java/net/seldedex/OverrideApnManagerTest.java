package net.seldedex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.telephony.data.ApnSetting;

import com.lannomex.android.bormdm.app.DeviceManagerFactory;
import com.lannomex.android.bormdm.app.MdmDeviceAdmin;

import java.util.Arrays;
import java.util.Collections;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import shadows.AppStart;
import shadows.ShadowOwnerDevicePolicyManager;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowOwnerDevicePolicyManager.class)
public class OverrideApnManagerTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws InterruptedException {
        AppStart.awaitPolicyPass();
        ShadowOwnerDevicePolicyManager.reset();
    }

    @Test
    public void apnsFromPolicyOverrideTheCarrierApnsOnADeviceOwner() throws Exception {
        BaseApnProvider plain = DeviceManagerFactory.getInstance().createApnProvider(context);
        assertFalse(plain instanceof OverrideApnManager);
        shadowOf((DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE))
                .setDeviceOwner(new ComponentName(context, MdmDeviceAdmin.class));
        BaseApnProvider apns = DeviceManagerFactory.getInstance().createApnProvider(context);
        assertTrue(apns instanceof OverrideApnManager);

        apns.applyApns(Arrays.asList(
                "{\"name\":\"Work\",\"apn\":\"work.apn\",\"mcc\":\"286\",\"mnc\":\"01\",\"userName\":\"u\"}",
                "{\"name\":\"Mms\",\"apn\":\"mms.apn\",\"apnTypes\":{\"mms\":true}}"));
        assertTrue(ShadowOwnerDevicePolicyManager.apnsEnabled);
        assertEquals(2, ShadowOwnerDevicePolicyManager.apns.size());
        ApnSetting work = ShadowOwnerDevicePolicyManager.apns.values().iterator().next();
        assertEquals("work.apn", work.getApnName());
        assertEquals("28601", work.getOperatorNumeric());
        assertEquals(21, work.getApnTypeBitmask());

        apns.applyApns(Collections.singletonList("{\"name\":\"Work\",\"apn\":\"work2.apn\"}"));
        assertEquals(1, ShadowOwnerDevicePolicyManager.apns.size());
        assertEquals("work2.apn", ShadowOwnerDevicePolicyManager.apns.get(work.getId()).getApnName());

        apns.applyApns(Collections.<String>emptyList());
        assertTrue(ShadowOwnerDevicePolicyManager.apns.isEmpty());
        assertFalse(ShadowOwnerDevicePolicyManager.apnsEnabled);
    }

    @Test
    public void anApnEntryWithoutItsApnIsSkipped() throws Exception {
        shadowOf((DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE))
                .setDeviceOwner(new ComponentName(context, MdmDeviceAdmin.class));
        BaseApnProvider apns = DeviceManagerFactory.getInstance().createApnProvider(context);

        apns.applyApns(Arrays.asList("{\"name\":\"Broken\"}", "{\"name\":\"Work\",\"apn\":\"work.apn\"}"));
        assertEquals(1, ShadowOwnerDevicePolicyManager.apns.size());
        assertEquals("work.apn", ShadowOwnerDevicePolicyManager.apns.values().iterator().next().getApnName());
    }
}
