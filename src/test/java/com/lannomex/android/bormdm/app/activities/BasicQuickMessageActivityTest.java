package com.lannomex.android.bormdm.app.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.widget.EditText;

import com.deskcenter.mobile.R;
import com.lannomex.android.bormdm.app.PrefManager;

import app.queue.QueueStore;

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
public class BasicQuickMessageActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final ManagementServer server = new ManagementServer();
    private BasicQuickMessageActivity screen;

    @Before
    public void setUp() throws Exception {
        PrefManager prefs = new PrefManager(app);
        prefs.setServerUrl(server.start());
        prefs.setUserName("alice");
        prefs.setJwtToken("jwt");
        prefs.setMessagingEnabled(true);
        new QueueStore(app).brisaRoQueue("alice").clearQueue(); // the queue's databases are kept open across tests
        screen = Robolectric.buildActivity(BasicQuickMessageActivity.class).setup().get();
    }

    @After
    public void tearDown() throws Exception {
        server.stop();
    }

    private void send(String text) {
        ((EditText) screen.findViewById(R.id.newMessageText)).setText(text);
        screen.findViewById(R.id.sendNewMessageButton).performClick();
    }

    /** Runs the main looper until the server stand-in has received {@code count} posts of messages. */
    private String awaitPosts(int count) throws InterruptedException {
        for (int i = 0; i < 200; i++) {
            ShadowLooper.idleMainLooper();
            String received = server.received().toString();
            if (received.split("POST /textmessages", -1).length > count) {
                Thread.sleep(200);
                ShadowLooper.idleMainLooper();
                return server.received().toString();
            }
            Thread.sleep(50);
        }
        throw new AssertionError("server received: " + server.received());
    }

    @Test
    public void aTypedReplyReachesTheServerAndAnEmptyOneIsRefused() throws Exception {
        server.answer("POST /textmessages", "{\"status\":\"success\",\"data\":\"{\\\"messageIdsFromServer\\\":[\\\"s1\\\"]}\"}");
        send("");
        assertFalse(screen.findViewById(R.id.sendNewMessageButton).isEnabled());
        send("on my way");

        String received = awaitPosts(1);
        assertTrue(received, received.contains("on my way"));
        assertEquals("", ((EditText) screen.findViewById(R.id.newMessageText)).getText().toString());
    }

    @Test
    public void aFailedSendIsQueuedAndSentWithTheNextMessageOnceTheServerAnswers() throws Exception {
        send("first");
        awaitPosts(1);
        assertEquals(1, new QueueStore(app).brisaRoQueue("alice").getItemCount());

        server.answer("POST /textmessages", "{\"status\":\"success\"}");
        send("second");
        String received = awaitPosts(3);
        assertEquals(received, 2, received.split("first", -1).length - 1);
        for (int i = 0; i < 160 && new QueueStore(app).brisaRoQueue("alice").getItemCount() > 0; i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(50);
        }
        assertEquals(0, new QueueStore(app).brisaRoQueue("alice").getItemCount());
    }
}
