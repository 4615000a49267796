package com.lannomex.android.bormdm.app.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.content.Intent;
import android.provider.ContactsContract;
import android.view.View;
import android.widget.ListView;

import com.deskcenter.mobile.R;
import com.lannomex.android.bormdm.app.PrefManager;
import com.lannomex.android.bormdm.app.activities.VoipActivity;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import server.ManagementServer;

@RunWith(RobolectricTestRunner.class)
public class ContactServiceTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final ManagementServer server = new ManagementServer();

    @Before
    public void setUp() throws Exception {
        contacts = Robolectric.buildContentProvider(ContactsProvider.class).create(ContactsContract.AUTHORITY).get();
        new PrefManager(app).setServerUrl(server.start());
        new PrefManager(app).setUserName("me");
        shadowOf(app).grantPermissions(android.Manifest.permission.WRITE_CONTACTS, android.Manifest.permission.READ_CONTACTS);
    }

    @After
    public void tearDown() throws Exception {
        server.stop();
    }

    private void sync() {
        Intent intent = new Intent(app, ContactService.class).setAction("start_backup_contacts");
        Robolectric.buildService(ContactService.class, intent).create().get().onHandleWork(intent);
    }

    /** Stand-in for the device's contacts provider: keeps the rows written to it. */
    public static class ContactsProvider extends ContentProvider {
        final List<ContentValues> rows = new ArrayList<>();

        @Override public boolean onCreate() { return true; }
        @Override public Uri insert(Uri uri, ContentValues values) {
            rows.add(values);
            return ContentUris.withAppendedId(uri, rows.size());
        }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) { return null; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
        @Override public String getType(Uri uri) { return null; }
    }

    private ContactsProvider contacts;

    private String written() {
        return contacts.rows.isEmpty() ? "" : contacts.rows.toString();
    }

    @Test
    public void contactsFromTheServerAreWrittenToTheDeviceAndListed() throws Exception {
        server.answer("GET /contacts", "[{\"userName\":\"1001\",\"displayName\":\"Ayse Demir\"},"
                + "{\"userName\":\"me\",\"displayName\":\"Myself\"}]");
        sync();
        assertEquals("/contacts?adminsOnly=false", server.received().get(0).path);
        String written = written();
        assertTrue(written, written.contains("Ayse Demir") && written.contains("1001"));
        assertTrue(written, !written.contains("Myself"));

        ActivityController<VoipActivity> controller = Robolectric.buildActivity(VoipActivity.class).setup();
        VoipActivity activity = controller.get();
        activity.getActionBar().setSelectedNavigationItem(1); // the contacts tab
        ShadowLooper.idleMainLooper();
        ListView list = activity.findViewById(R.id.contactsListView);
        StringBuilder shown = new StringBuilder();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            shown.append(texts(row)).append('|');
        }
        assertTrue(shown.toString(), shown.toString().contains("Ayse Demir"));
    }

    private static String texts(View view) {
        if (view instanceof android.widget.TextView) {
            return ((android.widget.TextView) view).getText().toString();
        }
        StringBuilder text = new StringBuilder();
        if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                text.append(texts(((android.view.ViewGroup) view).getChildAt(i))).append(' ');
            }
        }
        return text.toString();
    }

    @Test
    public void aFailedFetchWritesNothing() throws Exception {
        sync();
        assertEquals("", written());
    }
}
