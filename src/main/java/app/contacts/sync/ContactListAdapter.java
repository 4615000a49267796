/*
 * Shows contacts in an alphabetic list where positions marked with markHeader render as section
 * headers and all other positions render the contact's display name. Both kinds share one layout
 * resource: getView reuses or creates a ViewHolder, bindViewHolder refreshes its fields for the
 * row's type, and bindRow toggles which views are visible. A header shows the uppercase first
 * letter of the contact at its own position, reports view type 1 and cannot be clicked.
 */
package app.contacts.sync;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.lannomex.android.bormdm.app.contacts.Contact;
import com.deskcenter.mobile.R;

import java.util.List;
import java.util.Locale;
import java.util.TreeSet;

public class ContactListAdapter extends ArrayAdapter<Contact> {

	private final Activity activity;
	private final List<Contact> items;
	private final int layoutResId;

	public ContactListAdapter(Activity activity, int layoutResId, List<Contact> items){
		super(activity, layoutResId, items);
		this.layoutResId = layoutResId;
		this.activity = activity;
		this.items = items;
	}

	static class ViewHolder {
		TextView nameText;
		TextView headerText;
	}

	/**
	 * Indexes into items; adding a position twice has no effect, and marks must be redone if the
	 * list order changes.
	 */
	private final TreeSet<Integer> headerPositions = new TreeSet<>();

	/**
	 * Runs for new and recycled rows alike because a recycled row may have served the other type.
	 * For header rows nameText keeps whatever an earlier bind left, so bindRow branches only on
	 * headerText.
	 */
	private void bindViewHolder(ViewHolder holder, int position, View row) {
		int rowType = this.getItemViewType(position);
		if (rowType == 1) {
			holder.headerText = (TextView) row.findViewById(R.id.rowContactNameHeader);
		} else {
			holder.headerText = null;
			holder.nameText = (TextView) row.findViewById(R.id.rowContactName);
		}
	}

	public void bindRow(ViewHolder holder, Contact contact, View row) {

		if (holder.headerText != null) {
			row.findViewById(R.id.rowContactName).setVisibility(View.GONE);
			row.findViewById(R.id.divider).setVisibility(View.GONE);
			holder.headerText.setVisibility(View.VISIBLE);
			// For example, a contact named "smith" at a header position shows "S", uppercased in
			// the default locale.
			holder.headerText.setText(Character.toString(contact.getDisplayName().charAt(0)).toUpperCase(Locale.getDefault()));
		} else {
			row.findViewById(R.id.divider).setVisibility(View.VISIBLE);
			row.findViewById(R.id.rowContactNameHeader).setVisibility(View.GONE);
			holder.nameText.setVisibility(View.VISIBLE);
			holder.nameText.setText(contact.getDisplayName());
		}

	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View row = convertView;
		ViewHolder holder;

		if (row == null) {
			LayoutInflater inflater = activity.getLayoutInflater();
			row = inflater.inflate(layoutResId, parent, false);

			holder = new ViewHolder();
			bindViewHolder(holder, position, row);

			row.setTag(holder);
		} else {
			holder = (ViewHolder)row.getTag();
			bindViewHolder(holder, position, row);
		}

		Contact contact = items.get(position);
		bindRow(holder, contact, row);

		return row;
	}

	/**
	 * The adapter is not notified here, so rows already drawn keep their look until they are
	 * redrawn.
	 */
	public void markHeader(int position){
		headerPositions.add(position);
	}

	@Override
	public int getItemViewType(int position) {
		return headerPositions.contains(position) ? 1 : 0;
	}

	@Override
	public boolean isEnabled(int position) {
		return getItemViewType(position) == 0;
	}

}
