package app.callsync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.lannomex.android.bormdm.app.PrefManager;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import server.ManagementServer;

@RunWith(RobolectricTestRunner.class)
public class CertificateDownloaderTest {

    private final Context context = RuntimeEnvironment.getApplication();

    private static byte[] zip(String... names) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            for (String name : names) {
                zip.putNextEntry(new ZipEntry(name));
                zip.write(("content of " + name).getBytes());
                zip.closeEntry();
            }
        }
        return bytes.toByteArray();
    }

    @Test
    public void theCallCertificatesAreDownloadedFromTheServerAndUnpacked() throws Exception {
        ManagementServer server = new ManagementServer().file("/certificates/download",
                zip("ca.pem", "client.cer", "client.key"));
        PrefManager settings = new PrefManager(context);
        settings.setServerUrl(server.start());
        settings.setUserName("alice");
        CertificateStore store = new CertificateStore();
        assertFalse(store.hasCertificates());

        store.downloadCertificates(context);
        for (int i = 0; i < 800 && !store.hasCertificates(); i++) {
            Thread.sleep(25);
        }

        assertTrue(store.hasCertificates());
        assertEquals("content of client.key", new String(Files.readAllBytes(new File(CertificateStore.clientKeyPath).toPath())));
        assertEquals("/certificates/download", server.received().get(0).path);
        assertFalse(new File(CertificateStore.certDirectory, "alice.zip").exists());
        server.stop();
    }
}
