package com.lannomex.android.bormdm.app.services;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.ContactsContract;

import com.lannomex.android.bormdm.app.AppLogger;
import com.lannomex.android.bormdm.app.ComplianceChecker;
import com.lannomex.android.bormdm.app.Util;
import com.lannomex.android.bormdm.app.contacts.Contact;

import java.util.ArrayList;
import java.util.List;

import app.contacts.sync.ContactFetchClient;
import app.contacts.sync.ContactManager;
import report.Note;
import report.ReportData;

/**
 * Brings the company contacts onto the device (action "start_backup_contacts", started by the
 * availability check at the contact upload interval): fetches the contact list from the server
 * (which also keeps it in the contacts queue for the contact screens) and writes it to the
 * device's address book as the agent's own "mdm" contacts, replacing the ones written before.
 * Each contact's user name is its number, as the VoIP calls dial it.
 */
public class ContactService extends ComplianceChecker {
    private static final String TAG = "ContactService";
    private static final String ACCOUNT = "mdm";
    private static volatile boolean running = false;

    public ContactService() {
        super(TAG);
    }

    public static boolean isRunning() {
        return running;
    }

    @Override
    protected void onHandleWork(Intent intent) {
        if (intent == null || !"start_backup_contacts".equals(intent.getAction())) {
            return;
        }
        running = true;
        Context context = getApplicationContext();
        try {
            List<Contact> contacts = new ContactFetchClient(context).fetchContacts();
            AppLogger.info(TAG, "contacts fetched: " + contacts.size());
            if (context.checkCallingOrSelfPermission(Manifest.permission.WRITE_CONTACTS)
                    != PackageManager.PERMISSION_GRANTED) {
                AppLogger.warn(TAG, "No permission to write contacts");
                return;
            }
            if (contacts.isEmpty()) {
                return;
            }
            removeWrittenContacts(context);
            new ContactManager(context).writeContacts(context, toAddressBook(contacts));
        } catch (Exception e) {
            AppLogger.errorWithThrowable(TAG, "onHandleWork: ", e);
            Util.reportExceptionToAcra(e, context);
        } finally {
            running = false;
        }
    }

    private List<ReportData> toAddressBook(List<Contact> contacts) {
        List<ReportData> result = new ArrayList<>();
        for (Contact contact : contacts) {
            if (contact.getUserName() == null) {
                continue;
            }
            ReportData data = new ReportData();
            String name = contact.getDisplayName();
            data.setUser(name == null || name.isEmpty() ? contact.getUserName() : name);
            data.addEvent(new Note(ContactsContract.CommonDataKinds.Phone.TYPE_WORK, contact.getUserName()));
            result.add(data);
        }
        return result;
    }

    /** Deletes the raw contacts of the agent's account, written by the previous run. */
    private void removeWrittenContacts(Context context) {
        Uri uri = ContactsContract.RawContacts.CONTENT_URI.buildUpon()
                .appendQueryParameter(ContactsContract.CALLER_IS_SYNCADAPTER, "true").build();
        int deleted = context.getContentResolver().delete(uri,
                ContactsContract.RawContacts.ACCOUNT_TYPE + "=? AND " + ContactsContract.RawContacts.ACCOUNT_NAME + "=?",
                new String[]{ACCOUNT, ACCOUNT});
        AppLogger.debug(TAG, "previous contacts removed: " + deleted);
    }
}
