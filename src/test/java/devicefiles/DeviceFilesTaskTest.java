package devicefiles;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import com.lannomex.android.bormdm.app.PrefManager;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import server.ManagementServer;

@RunWith(RobolectricTestRunner.class)
public class DeviceFilesTaskTest {
    private static final String FILE = "{\"_id\":\"f1\",\"name\":\"rules.txt\",\"directory\":\"Documents\","
            + "\"mimeType\":\"text/plain\",\"signature\":\"5d41402abc4b2a76b9719d911017c592\"}"; // md5 of "hello"
    private final Application app = RuntimeEnvironment.getApplication();
    private final ManagementServer server = new ManagementServer();
    private PrefManager prefs;

    /** Stand-in for the device's media store: each inserted row is a file of the public directory it names. */
    public static class MediaProvider extends ContentProvider {
        final Map<Long, File> files = new HashMap<>();

        @Override public boolean onCreate() { return true; }
        @Override public Uri insert(Uri uri, ContentValues values) {
            File dir = Environment.getExternalStoragePublicDirectory(values.getAsString(MediaStore.MediaColumns.RELATIVE_PATH));
            files.put(files.size() + 1L, new File(dir, values.getAsString(MediaStore.MediaColumns.DISPLAY_NAME)));
            return ContentUris.withAppendedId(uri, files.size());
        }
        @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws java.io.FileNotFoundException {
            File file = files.get(ContentUris.parseId(uri));
            file.getParentFile().mkdirs();
            return ParcelFileDescriptor.open(file, ParcelFileDescriptor.parseMode(mode));
        }
        @Override public int delete(Uri uri, String selection, String[] args) {
            File file = files.remove(ContentUris.parseId(uri));
            return file != null && file.delete() ? 1 : 0;
        }
        @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) { return null; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
        @Override public String getType(Uri uri) { return null; }
    }

    @Before
    public void setUp() throws Exception {
        Robolectric.buildContentProvider(MediaProvider.class).create(MediaStore.AUTHORITY);
        prefs = new PrefManager(app);
        prefs.setServerUrl(server.start());
    }

    @After
    public void tearDown() throws Exception {
        server.stop();
    }

    /** Runs the task as the policy starts it: the list holds each file as JSON text. */
    private void run(String... files) throws Exception {
        JSONArray list = new JSONArray();
        for (String file : files) {
            list.put(file);
        }
        new DeviceFilesTask().execute(app, prefs, list).get();
        ShadowLooper.idleMainLooper();
    }

    private File kept() {
        return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS), "rules.txt");
    }

    @Test
    public void aListedFileIsDownloadedAndKeptThenRemovedWhenNoLongerListed() throws Exception {
        server.answer("GET /deviceFiles/download/f1", "hello");
        run(FILE);
        assertEquals("/deviceFiles/download/f1", server.received().get(0).path);
        assertEquals("hello", new String(Files.readAllBytes(kept().toPath()), StandardCharsets.UTF_8));
        assertTrue(prefs.getDeviceFiles().toString().contains("f1"));

        run(FILE); // unchanged: kept, not fetched again
        assertEquals(1, server.received().size());
        assertTrue(kept().exists());

        run();
        assertFalse(kept().exists());
        assertNull(prefs.getDeviceFiles());
    }

    @Test
    public void aFailedDownloadKeepsNeitherFileNorEntry() throws Exception {
        run(FILE);
        assertFalse(kept().exists() && kept().length() > 0);
        assertNull(prefs.getDeviceFiles());
    }
}
