package certificates;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.lannomex.android.bormdm.app.PrefManager;
import com.lannomex.android.bormdm.app.scep.ScepClient;

import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Collections;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import server.ManagementServer;
import server.ScepServer;
import shadows.AppStart;
import shadows.ShadowOwnerDevicePolicyManager;
import shadows.TestCertificate;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowOwnerDevicePolicyManager.class)
public class CertificateInstallerTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws InterruptedException {
        AppStart.awaitPolicyPass();
        ShadowOwnerDevicePolicyManager.reset();
    }

    @Test
    public void policyCertificatesAreInstalledAndOnesNoLongerSentRemoved() throws Exception {
        TestCertificate ca = new TestCertificate("Corp CA", true);
        TestCertificate user = new TestCertificate("alice", false);
        String trust = new JSONObject().put("certificateData", ca.pem()).toString();
        String identity = new JSONObject().put("certificateData", user.base64())
                .put("certificateDataPrivate", user.privateKeyBase64()).put("name", "alice-cert").toString();
        CertificateInstaller installer = new CertificateInstaller(context);

        installer.setBlockedUrls(Arrays.asList(trust, identity, "{bad"));
        assertEquals(Collections.singletonList(ca.pem()), ShadowOwnerDevicePolicyManager.caCerts);
        assertEquals(user.certificate, ShadowOwnerDevicePolicyManager.keyPairs.get("alice-cert"));

        installer.setBlockedUrls(Collections.singletonList(trust));
        assertTrue(ShadowOwnerDevicePolicyManager.keyPairs.isEmpty());
        assertEquals(1, ShadowOwnerDevicePolicyManager.caCerts.size());

        installer.setBlockedUrls(null);
        assertTrue(ShadowOwnerDevicePolicyManager.caCerts.isEmpty());
    }

    /** No SCEP stand-in listens there: the enrollment is refused at once. */
    private static int closedPort() throws Exception {
        try (java.net.ServerSocket socket = new java.net.ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    @Test
    public void scepEnrollmentGetsTheCertificateIssuedByTheScepServerAndDropsItWhenTheConfigurationGoes() throws Exception {
        ScepServer scep = new ScepServer();
        ManagementServer server = new ManagementServer();
        server.answer("GET /scepconfigurations/s1", new JSONObject().put("_id", "s1").put("name", "wifi-id")
                .put("hostUrl", scep.start()).put("organization", "Corp")
                .put("commonName", "alice").put("challengePassword", "pw").toString());
        new PrefManager(context).setServerUrl(server.start());
        SSLSocketFactory platformTls = HttpsURLConnection.getDefaultSSLSocketFactory();
        HttpsURLConnection.setDefaultSSLSocketFactory(scep.trustingContext().getSocketFactory());
        try {
            new CertificateInstaller(context).setDeviceOwnerName("{\"_id\":\"s1\"}");

            assertEquals("/scepconfigurations/s1", server.received().get(0).path);
            assertEquals(Collections.singletonList("CN=alice,O=Corp"), scep.issued());
            X509Certificate installed = (X509Certificate) ShadowOwnerDevicePolicyManager.keyPairs.get("wifi-id");
            assertEquals(scep.caCertificate().getSubjectX500Principal(), installed.getIssuerX500Principal());

            new CertificateInstaller(context).setDeviceOwnerName(null);
            assertTrue(ShadowOwnerDevicePolicyManager.keyPairs.isEmpty());

            // without a SCEP server to answer, the client has its key but no certificate
            ScepClient client = new ScepClient("127.0.0.1:" + closedPort(), "Corp", "alice", "pw");
            assertEquals("RSA", client.getPrivateKey().getAlgorithm());
            assertNull(client.getCertificate());
        } finally {
            HttpsURLConnection.setDefaultSSLSocketFactory(platformTls);
            server.stop();
            scep.stop();
        }
    }
}
