package com.lannomex.android.bormdm.app.brisaro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.location.Location;

import com.lannomex.android.bormdm.app.PrefManager;
import com.lannomex.android.bormdm.app.QueueDatabase;
import com.lannomex.android.bormdm.app.Util;
import com.lannomex.android.bormdm.app.location.LocationPollerService;

import app.queue.QueueProcessor;
import app.queue.QueueStore;
import brisaro.BrisaRoClient;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import server.ManagementServer;

/** Location and emergency items that could not be sent wait in the queue until the server answers. */
@RunWith(RobolectricTestRunner.class)
public class BrisaRoQueueProcessorTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final ManagementServer server = new ManagementServer();
    private QueueDatabase<BrisaRoItem> queue;

    @Before
    public void setUp() throws Exception {
        PrefManager prefs = new PrefManager(app);
        prefs.setServerUrl(server.start());
        prefs.setUserName("alice");
        prefs.setJwtToken("jwt");
        queue = new QueueStore(app).brisaRoQueue("alice");
        queue.clearQueue(); // the queue's databases are kept open across tests
    }

    @After
    public void tearDown() throws Exception {
        server.stop();
    }

    private static Location fix() {
        Location location = new Location("gps");
        location.setLatitude(41.01);
        location.setLongitude(28.97);
        return location;
    }

    @Test
    public void aLocationThatCannotBeSentIsQueuedAndSentByTheAgentsNextQueuePass() throws Exception {
        app.sendBroadcast(new Intent(app, BrisaRoLocationReceiver.class)
                .putExtra(LocationPollerService.EXTRA_LOCATION, fix()).putExtra("uuid", "u1").putExtra("type", "Location"));
        for (int i = 0; i < 800 && queue.getItemCount() == 0; i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(50);
        }
        assertEquals(1, queue.getItemCount());

        server.answer("PUT /devicescommands/manual/u1", "{\"status\":\"success\"}");
        server.takeNew();
        new QueueProcessor(app).processAll(); // as the availability check runs it

        assertEquals(0, queue.getItemCount());
        String received = server.takeNew().toString();
        assertTrue(received, received.contains("PUT /devicescommands/manual/u1") && received.contains("41.01"));
    }

    @Test
    public void aFailedResendStaysQueuedForTheNextPassAndAnItemInFlightIsSkipped() throws Exception {
        BrisaRoLocationItem where = new BrisaRoHelper(app).createLocationItem(fix());
        assertFalse(new BrisaRoClient(app).sendMessage(new BrisaRoMessageRequest("u2", where, "Emergency"), true));
        assertEquals(1, queue.getItemCount());

        assertEquals(1, new BrisaRoQueueProcessor(app, "alice").process());
        BrisaRoItem item = queue.getAllQueuedItems().get(0);
        assertEquals(BrisaRoItem.Type.TEXT_MESSAGE_EMERGENCY, item.getType());
        assertEquals(Integer.valueOf(-1), item.getProcessId());

        item.setProcessId(Util.getProcessId());
        queue.updateItem(item);
        server.answer("PUT /devicescommands/manual/u2", "{\"status\":\"success\"}");
        assertEquals(0, new BrisaRoQueueProcessor(app, "alice").process());
        assertEquals(1, queue.getItemCount());
    }
}
