/*
 * Lists contacts grouped by the first letter of their display name and places a call to the
 * contact the user taps. onCreate prepares the VoipManager and calls its launchCsipFirstTime and
 * addSipAccount. onCreateView then inflates the layout, sets up the list and loads the contacts.
 * The contacts field is shared with the adapter and holds a duplicate entry at each letter's
 * header position, so click positions index it directly.
 */
package app.callsync;

import android.annotation.TargetApi;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import app.contacts.sync.ContactListAdapter;
import app.contacts.sync.ContactManager;

import com.lannomex.android.bormdm.app.contacts.Contact;
import com.deskcenter.mobile.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.TreeSet;

@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class ContactsFragment extends Fragment {

	private ListView listView;
	private List<Contact> contacts;
	private VoipManager database;

	public ContactsFragment() {
	}

	/**
	 * Turns every '@' in the user name into '*', so "bob@host" becomes "bob*host"; restoreName in
	 * CallLogAdapter applies the reverse substitution.
	 */
	private String escapeUserName(int position) {
		return this.contacts.get(position).getUserName().replace("@", "*");
	}

	private void initListView(View rootView) {
		this.listView = (ListView) rootView.findViewById(R.id.contactsListView);
		this.listView.setEmptyView(rootView.findViewById(R.id.emptyListView));
		this.listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(final AdapterView<?> parent,final View itemClicked, final int position,final long id) {
				final Contact contact = ContactsFragment.this.contacts.get(position);
				final String userName = contact.getUserName();
				// Contacts without a user name are not called, but the activity is still closed.
				if (userName != null) {
					database.callWithCsipSimple(escapeUserName(position));
				}
				ContactsFragment.this.getActivity().finish();
			}

		});
	}

	/**
	 * The flag is passed unchanged to ContactManager.getContacts. First letters are compared
	 * lower-cased in the default locale, so "apple" and "Avocado" share one header. Each display
	 * name must be non-empty because its first character is read, and contacts with the same
	 * letter share a header only if they are adjacent.
	 */
	public void loadContacts(final boolean update14hrs) {
		contacts = new ArrayList<Contact>();
		final TreeSet<String> check = new TreeSet<String>();
		final List<Contact> groupedContacts = new ContactManager(getActivity()).getContacts(update14hrs);
		final ContactListAdapter adapter = new ContactListAdapter(getActivity(),R.layout.contacts_row, contacts);
		// a header row is inserted before the first contact of each initial letter
		for (final Contact groupedcontact : groupedContacts) {
			if (!check.contains(Character.toString(groupedcontact.getDisplayName().charAt(0)).toLowerCase(Locale.getDefault()))) {
				// The header position is the index the duplicate is about to take, recorded just
				// before it is added.
				adapter.markHeader(ContactsFragment.this.contacts.size());
				ContactsFragment.this.contacts.add(groupedcontact);
				check.add(Character.toString(groupedcontact.getDisplayName().charAt(0)).toLowerCase(Locale.getDefault()));
			}
			this.contacts.add(groupedcontact);
		}
		listView.setItemsCanFocus(false);
		// listView must already be set by initListView, so loading works only after onCreateView
		// has set up the list.
		listView.setAdapter(adapter);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (getActivity() == null) {
			return;
		}
		if (this.database == null) {
			this.database = new VoipManager(getActivity());
		}
		this.database.launchCsipFirstTime();
		this.database.addSipAccount();
	}

	@Override
	public View onCreateView(LayoutInflater inflater,	ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.selection_activity, container, false);
		if (getActivity() != null) {
			initListView(rootView);
			loadContacts(true);
		}
		return rootView;
	}

}
