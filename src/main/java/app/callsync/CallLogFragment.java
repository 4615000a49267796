/*
 * Shows the stored call history as a list grouped by day and lets the user place a call from it or
 * delete entries. onCreate creates the VoipManager and onCreateView inflates the layout; both must
 * happen before rebuildList can fill the list. Later rebuilds, after deletes, reload everything
 * from the database. displayedLogs is the list shared with the adapter, so click and context-menu
 * positions index it directly, header duplicates included.
 */
package app.callsync;

import android.annotation.TargetApi;
import android.os.Build;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import com.deskcenter.mobile.R;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;

@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class CallLogFragment extends Fragment {

	private VoipManager database;
	private List<CallLogEntry> logs;
	/**
	 * Entries as the adapter sees them: each day's first entry appears twice, once as its header
	 * and once as a call row.
	 */
	private List<CallLogEntry> displayedLogs;
	private View rootView;

	public void rebuildList() {
		// Before onCreateView there is no list to fill, so calls made then do nothing.
		if (rootView == null) {
			return;
		}
		
		// Reloads from the database on every rebuild, replacing whatever logs held before.
		logs = database.getCallLogs();
		displayedLogs = new ArrayList<CallLogEntry>();
		final TreeSet<String> check = new TreeSet<String>();
		final CallLogAdapter adapter = new CallLogAdapter(getActivity(),R.layout.call_logs_row, this.displayedLogs);
		final ListView callLogsListView = (ListView) rootView.findViewById(R.id.callLogsListView);

		// a header row is inserted before the first entry of each day
		for (CallLogEntry callLogEntry : this.logs) {
			// The day label string is the grouping key, and a label already seen never gets a
			// second header. Entries of one day therefore share a header only if they are adjacent
			// in logs. Example: two calls today and then one yesterday yield five rows, with
			// headers at positions 0 and 3.
			if (!check.contains(adapter.formatDateLabel(callLogEntry.getDate()))) {
				adapter.addHeaderAt(this.displayedLogs.size());
				this.displayedLogs.add(callLogEntry);
				check.add(adapter.formatDateLabel(callLogEntry.getDate()));
			}
			this.displayedLogs.add(callLogEntry);
		}
		registerForContextMenu(callLogsListView);
		callLogsListView.setEmptyView(rootView.findViewById(R.id.callLogsEmptyListView));
		callLogsListView.setItemsCanFocus(false);
		callLogsListView.setAdapter(adapter);

		callLogsListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(final AdapterView<?> parent,final View itemClicked, final int position,final long id) {
				// The adapter disables header positions, so clicks reach here only for call rows;
				// the activity is closed once the call is started.
				final CallLogEntry entry = CallLogFragment.this.displayedLogs.get(position);
				final String displayName = entry.getDisplayName();
				database.callWithCsipSimple(displayName);				
				getActivity().finish();
			}

		});
	}

	@Override
	public boolean onContextItemSelected(final MenuItem item) {
		final AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
		final int itemId = item.getItemId();
		if (itemId == R.id.callLogCallMenu) {
			// info.position indexes displayedLogs, which matches the rows the adapter shows.
			final String name = this.displayedLogs.get(info.position).getDisplayName();
			database.callWithCsipSimple(name);
			if (getActivity() != null) {
				getActivity().finish();
			}
			return true;
		} else if (itemId == R.id.callLogDeleteMenu) {
			// Deletes the entry under the menu, then rebuilds the list from the database so
			// positions and headers match what remains.
			this.database.deleteCallLog(this.displayedLogs.get(info.position));
			this.displayedLogs = database.getCallLogs();
			rebuildList();
			return true;
		}
		return super.onContextItemSelected(item);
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
		this.logs = this.database.getCallLogs();
	}

	@Override
	public void onCreateContextMenu(final ContextMenu menu, final View v, final ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		if (getActivity() == null) {
			return;
		}
		// Only long presses on the call log list get the call/delete menu.
		if (v.getId() == R.id.callLogsListView) {
			getActivity().getMenuInflater().inflate(R.menu.call_log_context_menu, menu);
		}
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		inflater.inflate(R.menu.call_log_menu, menu);
	}

	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
		View root = inflater.inflate(R.layout.call_logs_activity, container, false);
		rootView = root;
		if (getActivity() != null) {
			// Asks the host to show this fragment's options menu, which holds delete-all.
			setHasOptionsMenu(true);
			rebuildList();
		}
		return rootView;
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		if (item.getItemId() == R.id.callLogDeleteAllMenu) {
			// After everything is deleted, the rebuilt list shows the empty view set in
			// rebuildList.
			this.database.deleteAllCallLogs();
			this.logs = new ArrayList<CallLogEntry>();
			rebuildList();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

}
