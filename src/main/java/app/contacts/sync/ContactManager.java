/*
 * Connects the contacts fetched from the management server with the Android contacts provider.
 * sync and getContacts serve the queued contact list and, through syncInBackground, fetch a fresh
 * list on a new thread, broadcast it as JSON to receivers holding a permission, and then refresh
 * an open VoipActivity. readPrimaryContacts and readSecondaryContacts collect phone contacts from
 * the local provider and from the enterprise directory into ReportData entries, whose user, policy
 * and events fields carry the name, company and phone numbers. writeContacts inserts ReportData
 * entries as raw contacts under the "mdm" account, flushing before a batch would pass 500
 * operations and tagging each contact with the company "By MDM" so that readPrimaryContacts skips
 * it.
 */
package app.contacts.sync;

import android.app.Activity;
import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Organization;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.PhoneLookup;
import android.provider.ContactsContract.RawContacts;

import app.queue.QueueStore;

import com.lannomex.android.bormdm.app.AppLogger;
import com.lannomex.android.bormdm.app.BorSecureApp;
import com.lannomex.android.bormdm.app.QueueDatabase;
import com.lannomex.android.bormdm.app.Util;
import com.lannomex.android.bormdm.app.activities.VoipActivity;
import com.lannomex.android.bormdm.app.contacts.Contact;

import report.Note;
import report.ReportData;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ContactManager {

	/**
	 * The account type and name given to each raw contact that writeContacts inserts.
	 */
	private final String accountType = "mdm";
	private final String accountName = "mdm";
	private final Context context;
	/**
	 * Opened lazily on the first getContacts call.
	 */
	private QueueDatabase<Contact> contactStore;
	/**
	 * Column order matters: the readers fetch values by index 0 to 5 in this order, and
	 * readSecondaryContacts ignores the company column.
	 */
	public static final String[] PROJECTION = new String[] {
		Phone.CONTACT_ID,
		Phone.MIMETYPE,
		Phone.DISPLAY_NAME,
		Phone.TYPE,
		Phone.NUMBER,
		Organization.COMPANY
	};

	/**
	 * Stays true in this class, so sync(true) also starts a background fetch.
	 */
	private boolean fetchRemote = true;
	public ContactManager(Context context) {
		this.context = context;
	}

	/**
	 * Clears the list after every attempt; on failure the error is logged and the operations
	 * are dropped, so they do not affect later batches.
	 */
	private void applyBatch(Context context, ArrayList<ContentProviderOperation> operations) {
		try {
			context.getContentResolver().applyBatch(ContactsContract.AUTHORITY, operations);
		} catch (Exception e) {
			AppLogger.errorWithException("ContactManager", "addContacts", e);
		} finally {
			operations.clear();
		}
	}

	/**
	 * Stringifies contacts object to send to voip webapp
	 * @param contacts Contact list to serialize
	 * @return Serialized JSONObject
	 */
	private String contactsToJson(List<Contact> contacts) {
		JSONArray jsonArray = new JSONArray();
		for (Contact contact : contacts) {
			jsonArray.put(contact.getOwnJson());
		}
		JSONObject jsonObject = new JSONObject();
		// If the put fails, the returned string is an empty object without a contacts key.
		try {
			jsonObject.put("contacts", jsonArray);
		} catch (JSONException e) {
			AppLogger.warnWithException("ContactManager", "JSONException at contactsToJsonString", e);
		}
		return jsonObject.toString();
	}

	/**
	 * Back reference 0 points at the first operation of the batch; writeContacts then sets
	 * RAW_CONTACT_ID again with the index of the current raw-contact insert, which replaces this
	 * value.
	 */
	private ContentProviderOperation.Builder newDataInsert(String type) {
		return ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
			.withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, 0)
			.withValue(ContactsContract.Data.MIMETYPE, type);
	}

	/**
	 * Finds the contacts holding the given phone number and deletes the first whose display name
	 * equals userName ignoring case, by its lookup key. Returns true only after such a delete;
	 * errors are logged, false is returned, and the cursor is closed in every case.
	 */
	public static boolean deleteContact(Context context, String number, String userName) {
		Uri contactUri = Uri.withAppendedPath(PhoneLookup.CONTENT_FILTER_URI, Uri.encode(number));
		Cursor cursor = context.getContentResolver().query(contactUri, null, null, null, null);
		try {
			Uri uri;
			if (cursor.moveToFirst()) {
				do {
					if (cursor.getString(cursor.getColumnIndex(PhoneLookup.DISPLAY_NAME)).equalsIgnoreCase(userName)) {
						String lookupKey = cursor.getString(cursor.getColumnIndex(PhoneLookup.LOOKUP_KEY));
						uri = Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_LOOKUP_URI, lookupKey);
						context.getContentResolver().delete(uri, null, null);
						return true;
					}
				} while (cursor.moveToNext());
			}
		} catch ( Exception e) {
			AppLogger.error("ContactManager", "Exception at contactManager: deleteContact" + e.getMessage());
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return false;
	}

	/**
	 * Each call starts its own thread. When fetching or broadcasting throws, the error is logged
	 * and reported through Util, and no broadcast is sent.
	 */
	private void syncInBackground() {
		Runnable runnable = new Runnable() {
			@Override
            public void run() {
				try {
					List<Contact> contacts = new ContactFetchClient(context).fetchContacts();
					broadcastContacts(contacts);
				} catch (Exception e) {
					AppLogger.errorWithException("ContactManager", "Exception", e);
					Util.reportExceptionToAcra(e, context);
				}
			}
		};
		new Thread(runnable).start();
	}

	/**
	 * A new entry is returned without being inserted; the callers put it into the map after
	 * filling it.
	 */
	private ReportData getOrCreateEntry(HashMap<Long, ReportData> map, long key) {
		if (map.containsKey(key)) {
			return map.get(key);
		} else {
			return new ReportData();
		}
	}

	private void refreshVoipScreen() {
		// The current activity may be null or another screen, and instanceof is false for null, so
		// nothing happens then. The reset is posted with runOnUiThread because this can run on the
		// sync thread.
		final Activity currentActivity = ((BorSecureApp) context.getApplicationContext()).getCurrentActivity();
		if (currentActivity instanceof VoipActivity) {
			final VoipActivity voipActivity = ((VoipActivity) currentActivity);
			voipActivity.runOnUiThread(new Runnable() {
				@Override
                public void run(){
					voipActivity.resetCallFragment();
				}
			});

		}
	}

	/**
	 * contactNo is the batch index of the raw-contact insert; the provider replaces it with the
	 * new raw contact's id when the batch is applied.
	 */
	private void addNameOperation(List<ContentProviderOperation> operations, ReportData rd, int contactNo) {
		operations.add(ContentProviderOperation
			.newInsert(ContactsContract.Data.CONTENT_URI)
			.withValueBackReference(StructuredName.RAW_CONTACT_ID, contactNo)
			.withValue(ContactsContract.Data.MIMETYPE, StructuredName.CONTENT_ITEM_TYPE)
			.withValue(StructuredName.DISPLAY_NAME, rd.getUser()).build());
	}

	private void addPhoneOperations(List<ContentProviderOperation> operations, ReportData rd, int contactNo) {
		List<Note> events = rd.getEvents();
		// Each Note holds one phone: its text is the number and its id is the phone type read from
		// Phone.TYPE.
		for (Note phone : events) {
			operations.add(ContentProviderOperation
				.newInsert(ContactsContract.Data.CONTENT_URI)
				.withValueBackReference(StructuredName.RAW_CONTACT_ID, contactNo)
				.withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE)
				.withValue(ContactsContract.CommonDataKinds.Phone.NUMBER, phone.getText())
				.withValue(ContactsContract.CommonDataKinds.Phone.TYPE, phone.getId())
				.build());
		}
	}

	private boolean wouldOverflowBatch(int currentSize, ReportData contactData) {
		// The 3 counts the raw-contact, organization and name inserts that writeContacts adds for
		// every contact; each phone adds one more.
		int contactSize = 3 + contactData.getEvents().size();
		// For example, 497 pending plus a 5-operation contact gives 502, which is over 500,
		// so the pending batch is flushed first.
		return (contactSize + currentSize > 500);
	}

	private void broadcastContacts(List<Contact> contacts) {
		String contactData;
		if (contacts == null) {
			contacts = new ArrayList<>();
		}
		contactData = contactsToJson(contacts);
		// Only receivers holding the given permission get the broadcast; a null list still sends a
		// contacts key with an empty array.
		Intent intent = new Intent("bormdm.intent.action.RECEIVE_CONTACTS");
		intent.putExtra("data", contactData);
		context.sendBroadcast(intent, "com.lannomex.android.bormdm.RECEIVE_CONTACT_LIST");
		refreshVoipScreen();
	}

	private void setOrganization(HashMap<Long, ReportData> map, long localContactId, String company) {
		ReportData rd = getOrCreateEntry(map, localContactId);
		// The company is kept in the policy field, which readPrimaryContacts compares with "By
		// MDM".
		rd.setPolicy(company);
		if (!map.containsKey(localContactId)) {
			map.put(localContactId, rd);
		}
	}

	private void addPhoneEntry(HashMap<Long, ReportData> map, long localContactId, String name, int id, String text, String source) {
		ReportData rd = getOrCreateEntry(map, localContactId);
		// Every row of a contact sets the name again, so the last row's name wins. Enterprise rows
		// get a suffix, so "Smith" becomes "Smith - MDM".
		if (source.equals("Secondary"))
			rd.setUser(name + " - MDM");
		else
			rd.setUser(name);

		Note phone = new Note();
		phone.setId(id);
		phone.setText(text);
		rd.addEvent(phone);
		if (!map.containsKey(localContactId)) {
			map.put(localContactId, rd);
		}
	}

	/**
	 * Writes all contacts to android addressbook.
	 * NOTE: PERMISSION IS *NOT* CHECKED!
	 */
	public void writeContacts(Context context, List<ReportData> contacts) {

		ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();
		int operations_size;
		ReportData currentContact;

		// A contact's operations must share a batch with its raw-contact insert, because back
		// references only resolve within one applyBatch call.
		for (int i = 0; i < contacts.size(); i++) {

			currentContact = contacts.get(i);
			operations_size = operations.size();
			// flush the pending batch before it grows too large
			if (wouldOverflowBatch(operations_size, currentContact)) {
				applyBatch(context, operations);
				// Re-read after the flush so the back references below point at this contact's
				// raw-contact insert; the flush always empties the list, so the index stays
				// valid.
				operations_size = operations.size();
			}

			// This insert sits at index operations_size, which the organization, name and phone
			// rows below reference. For example, with 2 operations pending it lands at index 2 and
			// its data rows point at 2.
			operations.add(ContentProviderOperation
					.newInsert(RawContacts.CONTENT_URI)
					.withValue(RawContacts.ACCOUNT_TYPE, accountType)
					.withValue(RawContacts.ACCOUNT_NAME, accountName).build());

			// The "By MDM" company marks contacts written here, so readPrimaryContacts can tell
			// them apart from the user's own.
			operations.add(newDataInsert(Organization.CONTENT_ITEM_TYPE)
					.withValueBackReference(Contacts.Data.RAW_CONTACT_ID, operations_size)
					.withValue(Organization.COMPANY, "By MDM").build());

			addNameOperation(operations, currentContact, operations_size);
			addPhoneOperations(operations, currentContact, operations_size);

		}

		// Applies the last partial batch; an empty contact list makes no provider call.
		if (! operations.isEmpty()) {
			applyBatch(context, operations);
		}
	}

	public List<Contact> getContacts(boolean withRefresh) {

		if (contactStore == null) {
			contactStore = new QueueStore(context).contactsQueue();
		}
		// The stored list is returned at once; a refreshed list reaches listeners through the
		// broadcast, not through this return value.
		List<Contact> contacts = contactStore.getAllQueuedItems();
		if (withRefresh) {
			syncInBackground();
		}
		return contacts;
	}

	public HashMap<String, ReportData> readPrimaryContacts(Context context) {

		HashMap<Long, ReportData> primaryMap = new HashMap<Long, ReportData>();

		// With no selection every data row on the device is scanned, and only phone and
		// organization rows are kept.
		final String selection = null;
		final String[] selectionArgs = null;
		final String sortOrder = null;

		Cursor cursor = context.getContentResolver().query(ContactsContract.Data.CONTENT_URI,
				PROJECTION, selection, selectionArgs, sortOrder);

		if (cursor != null) {
			if (cursor.getCount() > 0) {
				while (cursor.moveToNext()) {
					long localContactId = cursor.getLong(0);
					String mimetype = cursor.getString(1);
					String name = cursor.getString(2);
					int id = cursor.getInt(3);
					String text = cursor.getString(4);
					String company = cursor.getString(5);

					// Rows without a MIME type carry nothing this method uses, so they are
					// skipped.
					if (mimetype == null) continue;

					if (mimetype.equals(Phone.CONTENT_ITEM_TYPE)) {
						addPhoneEntry(primaryMap, localContactId, name, id, text, "Primary");
					} else if (mimetype.equals(Organization.CONTENT_ITEM_TYPE)) {
						setOrganization(primaryMap, localContactId, company);
					}
				}
			}
			cursor.close();
		}

		HashMap<String, ReportData> result = new HashMap<String, ReportData>();
		List<ReportData> primaryContacts = new ArrayList<ReportData>(primaryMap.values());

		for (ReportData rd : primaryContacts) {

			// Skips contacts with the "By MDM" company, which are the ones writeContacts inserted.
			if ((rd.getPolicy() != null) && (rd.getPolicy().equals("By MDM"))) {
				continue;
			}

			// Results are keyed by phone number: a contact with two numbers appears under both
			// keys, and when two contacts share a number the one visited later replaces the other,
			// in HashMap order.
			for (Note phone : rd.getEvents()) {
				result.put(phone.getText(), rd);
			}

		}

		return result;
	}

	public ArrayList<ReportData> readSecondaryContacts(Context context) {

		HashMap<Long, ReportData> enterpriseMap = new HashMap<>();

		try {

			ContentResolver contentResolver = context.getContentResolver();

			// Queries the enterprise directory once for each letter a to z and merges the results
			// by contact id, since the filter needs a non-empty query; a contact already found for
			// an earlier letter is skipped.
			for (char c = 'a'; c <= 'z'; c++) {
				String queryStr = String.valueOf(c);
				// The snapshot is taken before this letter's query, so several phone rows of a
				// newly found contact are all added, while rows of contacts found under earlier
				// letters are dropped.
				HashSet<Long> seenBefore = new HashSet<>(enterpriseMap.keySet());

				String filter = Uri.encode(queryStr);
				Uri uriEnterprise = buildEnterpriseFilterUri(filter);

				Cursor cursorEnterprise = contentResolver.query(uriEnterprise, PROJECTION, null, null, null);

				if (cursorEnterprise != null) {
					if (cursorEnterprise.getCount() > 0) {
						while (cursorEnterprise.moveToNext()) {
							long localContactId = cursorEnterprise.getLong(0);
							if (seenBefore.contains(localContactId)) continue;
							String mimetype = cursorEnterprise.getString(1);
							String name = cursorEnterprise.getString(2);
							int id = cursorEnterprise.getInt(3);
							String text = cursorEnterprise.getString(4);

							if (mimetype == null) continue;

							if (mimetype.equals(Phone.CONTENT_ITEM_TYPE)) {
								// Only phone rows are kept here; enterprise contacts get no
								// company, so none of them carries the "By MDM" marker.
								addPhoneEntry(enterpriseMap, localContactId, name, id, text, "Secondary");
							}
						}

					}
				}

				if (cursorEnterprise != null) {
					cursorEnterprise.close();
				}

			}

			return new ArrayList<ReportData>(enterpriseMap.values());

		} catch (SecurityException e) {
			AppLogger.warn("ContactManager", "SecurityException at setCrossProfileContactsSearchDisabled: " + e.getMessage());
		} catch (Exception e) {
			AppLogger.warn("ContactManager", "Exception at setCrossProfileContactsSearchDisabled: " + e.getMessage());
		}

		return new ArrayList<ReportData>();
	}

	/**
	 * Build the content provider URI for enterprise search
	 */
	public Uri buildEnterpriseFilterUri(String query) {
		// Appends the filter text as a path segment and selects the default enterprise directory
		// through the directory query parameter.
		return Phone.ENTERPRISE_CONTENT_FILTER_URI.buildUpon().appendPath(query)
				.appendQueryParameter(
						ContactsContract.DIRECTORY_PARAM_KEY,
						String.valueOf(ContactsContract.Directory.ENTERPRISE_DEFAULT)).build();
	}

	/**
	 * With local true, the stored contacts are broadcast at once, and because fetchRemote is true
	 * getContacts also starts a fetch that broadcasts again when it finishes. With local false,
	 * only the background fetch runs.
	 */
	public void sync(boolean local) {

		if (local) {
			List<Contact> contacts = getContacts(fetchRemote);
			broadcastContacts(contacts);
		} else {
			syncInBackground();
		}
	}

}
