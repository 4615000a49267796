package app.devicestate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.lannomex.android.bormdm.app.AppLogger;
import com.lannomex.android.bormdm.app.PrefManager;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AgentLogTest {

    private final Context context = RuntimeEnvironment.getApplication();

    private static String read(File file) throws Exception {
        return file.exists() ? new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8) : "";
    }

    @Test
    public void linesOfInfoAndAboveLandInTheLogThatTheUploadPacks() throws Exception {
        AppLogger.init(context);
        AppLogger.debug("Tag", "not kept");
        AppLogger.info("Tag", "kept line");
        File dir = LogWriter.getInstance(context).getLogDirectory();
        String log = read(new File(dir, "lcbor.log"));
        assertTrue(log, log.contains("I/Tag: kept line"));
        assertFalse(log.contains("not kept"));
    }

    @Test
    public void theDebugLogTakesLinesAtOrAboveThePolicyLevel() throws Exception {
        AppLogger.init(context);
        AppLogger.setLogLevel(30);
        AppLogger.info("Tag", "info line");
        AppLogger.warn("Tag", "warning line");
        AppLogger.setLogLevel(null);
        String log = read(new File(DebugLogWriter.getInstance(context).getLogDirectory(), "lcdebug.log"));
        assertTrue(log, log.contains("W/Tag: warning line"));
        assertFalse(log.contains("info line"));
    }

    @Test
    public void aFullFileIsRotatedAndOnlyTheNewestRotatedFilesAreKept() throws Exception {
        GenericLogWriter writer = new GenericLogWriter(context, 1, 2, new PrefManager(context).getUserName(), "lctest");
        File dir = writer.getLogDirectory();
        for (int i = 0; i < 4; i++) {
            File current = writer.getCurrentLogFile();
            LogFiles.appendToFile(current, new String(new char[1100]).replace('\0', 'x'));
            Thread.sleep(2);
        }
        writer.getCurrentLogFile();
        String[] rotated = dir.list((d, name) -> name.startsWith("lctest.") && !name.equals("lctest.log"));
        assertEquals(2, rotated.length);
    }
}
