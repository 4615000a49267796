package app.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiEnterpriseConfig;
import android.net.wifi.WifiManager;
import android.net.wifi.WifiNetworkSuggestion;

import com.lannomex.android.bormdm.app.DeviceManagerFactory;
import com.lannomex.android.bormdm.app.MdmDeviceAdmin;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import shadows.AppStart;
import shadows.TestCertificate;

@RunWith(RobolectricTestRunner.class)
public class WifiConfiguratorTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private final WifiManager wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);

    @Before
    public void setUp() throws InterruptedException {
        AppStart.awaitPolicyPass();
    }

    private void becomeDeviceOwner() {
        shadowOf((DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE))
                .setDeviceOwner(new ComponentName(context, MdmDeviceAdmin.class));
    }

    private static String network(String ssid, String type, String password) throws Exception {
        return new JSONObject().put("SSID", ssid).put("securityType", type).put("password", password).toString();
    }

    private Map<String, WifiConfiguration> saved() {
        Map<String, WifiConfiguration> bySsid = new HashMap<>();
        for (WifiConfiguration c : wifi.getConfiguredNetworks()) {
            bySsid.put(c.SSID, c);
        }
        return bySsid;
    }

    @Test
    public void openWpaAndEnterpriseNetworksFromTheServerAreSavedInTheWifiManager() throws Exception {
        becomeDeviceOwner();
        TestCertificate ca = new TestCertificate("Corp CA", true);
        TestCertificate user = new TestCertificate("alice", false);
        String certificates = new JSONObject().put("identityCertificateType", "Certificate")
                .put("CAKey", ca.pem()).put("publicKey", user.base64()).put("privateKey", user.privateKeyBase64())
                .put("eapType", "TLS").put("identity", "alice").toString();
        WifiConfigurator configurator = DeviceManagerFactory.getInstance().createWifiConfigurator(context);
        assertFalse(configurator instanceof WifiSuggestionConfigurator);

        configurator.addConfigurations(Arrays.asList(network("Guest", "None", ""),
                network("Office", "WPA", "secret12"),
                new JSONObject(network("Corp", "WPA / WPA2 Enterprise", "")).put("certificates", certificates).toString()));

        Map<String, WifiConfiguration> saved = saved();
        assertEquals(3, saved.size());
        assertNotNull(saved.get("\"Guest\""));
        assertEquals("\"secret12\"", saved.get("\"Office\"").preSharedKey);
        WifiEnterpriseConfig eap = saved.get("\"Corp\"").enterpriseConfig;
        assertEquals(WifiEnterpriseConfig.Eap.TLS, eap.getEapMethod());
        assertEquals("alice", eap.getIdentity());
        assertEquals(ca.certificate, eap.getCaCertificate());
        assertEquals(user.certificate, eap.getClientCertificate());
    }

    @Test
    public void networksTheServerNoLongerSendsAreRemovedAndUnknownTypesSkipped() throws Exception {
        becomeDeviceOwner();
        WifiConfigurator configurator = DeviceManagerFactory.getInstance().createWifiConfigurator(context);
        configurator.addConfigurations(Arrays.asList(network("A", "WPA", "secret12"), network("B", "None", "")));
        configurator.addConfigurations(Arrays.asList(network("B", "None", ""), network("C", "Bogus", "x"), "{not json"));
        assertEquals(Collections.singleton("\"B\""), saved().keySet());

        configurator.setConfigurations(Collections.<String>emptyList());
        assertTrue(saved().isEmpty());
    }

    @Test
    public void withoutOwnerOnNewerApisNetworksBecomeSuggestionsAndWepIsRefused() throws Exception {
        WifiConfigurator configurator = DeviceManagerFactory.getInstance().createWifiConfigurator(context);
        assertTrue(configurator instanceof WifiSuggestionConfigurator);

        configurator.addConfigurations(Arrays.asList(network("Office", "WPA", "secret12"),
                new JSONObject(network("Guest", "None", "")).put("autoJoin", true).toString(), network("Old", "WEP", "abcde")));

        List<WifiNetworkSuggestion> suggestions = wifi.getNetworkSuggestions();
        assertEquals(2, suggestions.size());
        assertEquals("Office", suggestions.get(0).getSsid());
        assertEquals("secret12", suggestions.get(0).getPassphrase());
        assertEquals("Guest", suggestions.get(1).getSsid());
        assertTrue(wifi.getConfiguredNetworks().isEmpty());
    }
}
