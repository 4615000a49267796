// Test stand-in for the device-owner parts of DevicePolicyManager that Robolectric's shadow lacks
// (CA certificates, key pairs, override APNs): it keeps what is installed so tests can read it.
package shadows;

import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.telephony.data.ApnSetting;

import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDevicePolicyManager;

@Implements(DevicePolicyManager.class)
public class ShadowOwnerDevicePolicyManager extends ShadowDevicePolicyManager {
    public static final List<String> caCerts = new ArrayList<>();
    public static final Map<String, Certificate> keyPairs = new LinkedHashMap<>();
    public static final Map<Integer, ApnSetting> apns = new LinkedHashMap<>();
    public static boolean apnsEnabled;
    private static int nextApnId = 1;

    public static void reset() {
        caCerts.clear();
        keyPairs.clear();
        apns.clear();
        apnsEnabled = false;
    }

    @Implementation
    protected boolean hasCaCertInstalled(ComponentName admin, byte[] cert) {
        return caCerts.contains(new String(cert));
    }

    @Implementation
    protected boolean installCaCert(ComponentName admin, byte[] cert) {
        return caCerts.add(new String(cert));
    }

    @Implementation
    protected void uninstallCaCert(ComponentName admin, byte[] cert) {
        caCerts.remove(new String(cert));
    }

    @Implementation
    protected boolean installKeyPair(ComponentName admin, PrivateKey key, Certificate cert, String alias) {
        if (key == null || cert == null) {
            return false;
        }
        keyPairs.put(alias, cert);
        return true;
    }

    @Implementation
    protected boolean removeKeyPair(ComponentName admin, String alias) {
        return keyPairs.remove(alias) != null;
    }

    @Implementation
    protected int addOverrideApn(ComponentName admin, ApnSetting apn) {
        int id = nextApnId++;
        apns.put(id, withId(id, apn));
        return id;
    }

    @Implementation
    protected boolean updateOverrideApn(ComponentName admin, int id, ApnSetting apn) {
        apns.put(id, withId(id, apn));
        return true;
    }

    private static ApnSetting withId(int id, ApnSetting apn) {
        return new ApnSetting.Builder().setId(id).setEntryName(apn.getEntryName()).setApnName(apn.getApnName())
                .setUser(apn.getUser()).setOperatorNumeric(apn.getOperatorNumeric())
                .setApnTypeBitmask(apn.getApnTypeBitmask()).build();
    }

    @Implementation
    protected boolean removeOverrideApn(ComponentName admin, int id) {
        return apns.remove(id) != null;
    }

    @Implementation
    protected List<ApnSetting> getOverrideApns(ComponentName admin) {
        return new ArrayList<>(apns.values());
    }

    @Implementation
    protected void setOverrideApnsEnabled(ComponentName admin, boolean enabled) {
        apnsEnabled = enabled;
    }
}
