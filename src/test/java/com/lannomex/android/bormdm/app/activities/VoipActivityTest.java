package com.lannomex.android.bormdm.app.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.widget.ListView;

import com.deskcenter.mobile.R;
import com.lannomex.android.bormdm.app.PrefManager;
import com.lannomex.android.bormdm.app.contacts.Contact;

import app.queue.QueueStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class VoipActivityTest {

    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Stand-in for the VoIP app's call log provider: two calls of the user, one of someone else (and
     * one of anna, the user the start enrolls).
     */
    public static class CallLogProvider extends ContentProvider {
        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            MatrixCursor cursor = new MatrixCursor(new String[]{"name", "numberlabel", "_id", "duration", "date", "number", "type"});
            long day = 24 * 60 * 60 * 1000L;
            Object[][] rows = {{"alice*corp", "", 1, 60, 3 * day, "bob", 1}, {"alice*corp", "", 2, 5, 1 * day, "carol", 2},
                    {"dave", "", 3, 9, 2 * day, "erin", 1}, {"anna", "", 4, 42, 2 * day, "1001", 2}};
            for (Object[] row : rows) {
                if (row[0].equals(args[0])) cursor.addRow(row);
            }
            return cursor;
        }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    @Test
    public void theCallsScreenListsCallsAndContactsAndAContactTapStartsAVoipCall() {
        Robolectric.setupContentProvider(CallLogProvider.class, "com.csipsimple.db");
        PrefManager settings = new PrefManager(context);
        settings.setUserName("alice@corp");
        settings.setVoipConfig(true);
        settings.setVoipUrl("sip.corp");
        new QueueStore(context).contactsQueue().pushItem(new Contact("bob@corp", "Bob", "user"));
        new QueueStore(context).contactsQueue().pushItem(new Contact("carol@corp", "Carol", "user"));

        VoipActivity activity = Robolectric.buildActivity(VoipActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        ListView calls = activity.findViewById(R.id.callLogsListView);
        // one day header row before each call of another day
        assertEquals(4, calls.getAdapter().getCount());

        activity.getActionBar().setSelectedNavigationItem(1);
        ShadowLooper.idleMainLooper();
        ListView contacts = activity.findViewById(R.id.contactsListView);
        assertEquals(4, contacts.getAdapter().getCount());
        // the VoIP app's first start and account set-up were asked for when the contacts tab opened
        shadowOf(activity.getApplication()).clearNextStartedActivities();
        contacts.performItemClick(null, 1, 1);
        Intent call = shadowOf(activity.getApplication()).getNextStartedActivity();
        assertEquals("bor.intent.action.csipCall", call.getAction());
        assertEquals("bob*corp", call.getStringExtra("tel"));
        assertTrue(activity.isFinishing());
    }
}
