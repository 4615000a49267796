/*
 * List adapter that draws KioskRow entries either as section headers or as label rows. A label
 * row's value shows as an enabled or disabled icon for a Boolean, or as text for a String. getView
 * inflates or recycles a row view, bindViews loads the child views for the row's kind into the
 * holder, and bindItem fills them. A recycled view may have held the other kind of row, so lookup
 * and visibility are redone on every call.
 */
package app.policy.ui;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.deskcenter.mobile.R;

import java.util.List;

public class KioskAdapter extends ArrayAdapter<KioskRow> {
	private final Activity activity;
	private final List<KioskRow> items;
	private final int layoutResId;

	public KioskAdapter(Activity activity, int resource,
			List<KioskRow> items) {
		super(activity, resource, items);
		this.layoutResId = resource;
		this.activity = activity;
		this.items = items;
	}

	/**
	 * Caches a row's child views. header is null for non-header rows, and bindItem uses that to
	 * tell the two kinds apart.
	 */
	static class KioskViewHolder {
		TextView header;
		TextView detail;
		TextView label;
		ImageView enabledIcon;
		ImageView disabledIcon;
	}

	/**
	 * The header view is set only for header rows and cleared otherwise. The detail and icon views
	 * are looked up for both kinds.
	 */
	private void bindViews(View rowView, KioskViewHolder viewHolder,
			int position) {
		if (this.items.get(position).isHeader()) {
			viewHolder.header = (TextView) rowView
					.findViewById(R.id.kioskDetailHeader);
		} else {
			viewHolder.header = null;
			viewHolder.label = (TextView) rowView
					.findViewById(R.id.kioskDetailLabel);
		}
		viewHolder.detail = (TextView) rowView
				.findViewById(R.id.kioskDetail);
		viewHolder.enabledIcon = (ImageView) rowView
				.findViewById(R.id.kioskEnableImageView);
		viewHolder.disabledIcon = (ImageView) rowView
				.findViewById(R.id.kioskDisableImageView);
	}
	
	/**
	 * Hides every non-header child, so a recycled value row shows only the title text.
	 */
	private void showHeader(KioskViewHolder viewHolder, View rowView,
			String headerText) {
		viewHolder.header.setVisibility(View.VISIBLE);
		viewHolder.header.setText(headerText);
		rowView.findViewById(R.id.kioskDetailLabel).setVisibility(
				View.GONE);
		rowView.findViewById(R.id.kioskDetail).setVisibility(View.GONE);
		viewHolder.enabledIcon.setVisibility(View.GONE);
		viewHolder.disabledIcon.setVisibility(View.GONE);
	}

	/**
	 * The value's type picks the widget. true shows the enabled icon and false the disabled one. A
	 * String goes into the detail text. Any other value, null included, leaves only the label
	 * visible.
	 */
	private void bindValue(KioskViewHolder viewHolder, KioskRow row, View rowView) {
		rowView.findViewById(R.id.kioskDetailLabel).setVisibility(
				View.VISIBLE);
		viewHolder.label.setText(row.getTitle());
		Object valueObj = row.getValue();
		if (valueObj instanceof Boolean) {
			viewHolder.detail.setVisibility(View.GONE);
			Boolean value = (Boolean) valueObj;
			if (value) {
				viewHolder.enabledIcon.setVisibility(View.VISIBLE);
				viewHolder.disabledIcon.setVisibility(View.GONE);
			} else {
				viewHolder.enabledIcon.setVisibility(View.GONE);
				viewHolder.disabledIcon.setVisibility(View.VISIBLE);
			}
		} else if (valueObj instanceof String) {
			viewHolder.detail.setVisibility(View.VISIBLE);
			viewHolder.detail.setText(valueObj.toString());
			viewHolder.enabledIcon.setVisibility(View.GONE);
			viewHolder.disabledIcon.setVisibility(View.GONE);
		}
		else {
			viewHolder.detail.setVisibility(View.GONE);
			viewHolder.enabledIcon.setVisibility(View.GONE);
			viewHolder.disabledIcon.setVisibility(View.GONE);
		}
	}
	
	public void bindItem(KioskViewHolder viewHolder, int position, View rowView) {
		KioskRow row = this.items.get(position);
		if (viewHolder.header != null && row.isHeader()) {
			this.showHeader(viewHolder, rowView, row.getTitle());
		} else {
			// Hides the header view that a recycled header row may have left visible.
			rowView.findViewById(R.id.kioskDetailHeader).setVisibility(
					View.GONE);
			bindValue(viewHolder, row, rowView);
		}
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View rowView;
		KioskViewHolder viewHolder;

		// A new row gets a fresh holder stored as the view tag, and the recycle branch reads it
		// back.
		if (convertView == null) {
			LayoutInflater inflater = this.activity.getLayoutInflater();
			rowView = inflater.inflate(this.layoutResId, parent, false);

			viewHolder = new KioskViewHolder();
			this.bindViews(rowView, viewHolder, position);
			rowView.setTag(viewHolder);
		} else {
			rowView = convertView;
			viewHolder = (KioskViewHolder) convertView.getTag();
			this.bindViews(rowView, viewHolder, position);
		}

		
		this.bindItem(viewHolder, position, rowView);
		return rowView;
	}
}
