/*
 * Downloads the contact list from the management server, drops the entries that describe this
 * device's own user, and replaces the locally queued contact store with the result. The
 * constructor and each fetchContacts call go through initServerUrl, which reads the server URL and
 * builds a ContactApi with debug logging, the app's HTTP client, a header interceptor and an
 * unauthorized-error handler. A missing URL or a failed request leaves the stored contacts
 * untouched and yields an empty list.
 */
package app.contacts.sync;

import android.app.NotificationManager;
import android.content.Context;

import app.queue.QueueStore;

import com.lannomex.android.bormdm.app.AndroidHelper;
import com.lannomex.android.bormdm.app.AppLogger;
import com.lannomex.android.bormdm.app.NotificationHelper;
import com.lannomex.android.bormdm.app.PrefManager;
import com.lannomex.android.bormdm.app.QueueDatabase;
import com.lannomex.android.bormdm.app.Util;
import com.lannomex.android.bormdm.app.contacts.Contact;
import com.lannomex.android.bormdm.app.crypto.OkClientFactory;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import retrofit.RestAdapter;

import enrollment.HeaderInterceptor;
import enrollment.UnauthorizedErrorHandler;

public class ContactFetchClient {

	private final Context context;
	private PrefManager prefs;
	private ContactApi api;
	private RestAdapter restAdapter = null;
	/**
	 * Opened lazily on the first successful fetch and reused afterwards.
	 */
	private QueueDatabase<Contact> contactStore;
	private AndroidHelper deviceInfo;

	public ContactFetchClient(Context context) {
		this.context = context;
		this.prefs = new PrefManager(context);
		initServerUrl();
	}

	private void saveContacts(List<Contact> contacts) {
		for (Contact contact : contacts) {
			contactStore.pushItem(contact);
		}
	}

	private ContactApi createApi(String url) {
		// While restAdapter is null, a new adapter and interface are built for the given URL on
		// each call.
		if (restAdapter == null) {
			AndroidHelper pid = new AndroidHelper(context);
			NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
			return new RestAdapter.Builder()
					.setEndpoint(url)
					.setLogLevel(RestAdapter.LogLevel.BASIC)
					.setLog(new RestAdapter.Log() {
						@Override
                        public void log(String msg) {
							AppLogger.debug("ContactFetchClient", msg);
						}
					})
					.setClient(new OkClientFactory(context).createDefaultClient())
					.setRequestInterceptor(new HeaderInterceptor(pid, false))
					.setErrorHandler(new UnauthorizedErrorHandler(new NotificationHelper(context, nm), prefs, pid))
					.build().create(ContactApi.class);

		} else {
			return restAdapter.create(ContactApi.class);
		}
	}

	// Contact list fetched from mdm includes self contact. It is removed here.
	private void removeSelfContacts(List<Contact> fetchedContacts) {
		// Created on first use and kept, since it supplies the device serial compared below.
		if (deviceInfo == null) { deviceInfo = new AndroidHelper(context); }
		String userName = prefs.getUserName();
		Iterator<Contact> iter = fetchedContacts.iterator();
		while (iter.hasNext()) {
			Contact contact = iter.next();
			// contacts carrying a device UDID must match both device and user
			if (contact.getDeviceUDID() != null) {
				// A contact tied to another device is kept even when the user name matches. For
				// example, user u1 with UDID X while this device's serial is Y stays in the list,
				// but u1 with no UDID is removed.
				if (contact.getDeviceUDID().equals(deviceInfo.getDeviceSerial())
				&& contact.getUserName().equals(userName)) {
					iter.remove();
				}
			} // otherwise the user name alone decides
			else if (contact.getUserName().equals(userName)) {
				iter.remove();
			}
		}
	}

	/**
	 * @return Fetched contact list, empty when fetching failed.
	 */
	public List<Contact> fetchContacts() {
		// Starts empty so that each early return gives the caller an empty list.
		List<Contact> contactList = new ArrayList<Contact>();

		try {
			// The URL is resolved again on every fetch, so a server URL set after construction is
			// picked up and api is rebuilt before use.
			if (!initServerUrl()) {
				AppLogger.warn("ContactFetchClient", "Server url is not set before fetch contact!");
				return contactList;
			}
			contactList = api.getContacts(false);
			// The connection time is recorded as soon as the request returns, before self contacts
			// are filtered.
			prefs.setLastConnectionTime(System.currentTimeMillis());
			removeSelfContacts(contactList);
		} catch (Exception e) {
			// If the exception comes after the request returned, contactList already holds the
			// fetched list and is returned without being stored.
			AppLogger.error("ContactFetchClient", "Exception in fetchContacts: " + e.getMessage());
			return contactList;
		}

		if (contactStore == null) {
			contactStore = new QueueStore(context).contactsQueue();
		}

		// Clearing before saving makes the store mirror the latest filtered server list; an empty
		// response leaves the store empty.
		contactStore.clearQueue();
		saveContacts(contactList);

		return contactList;
	}

	public boolean initServerUrl() {
		String serverUrl = Util.getServerUrl(context);
		if (serverUrl != null) {
			api = createApi(serverUrl);
			return true;
		}
		return false;
	}
}
