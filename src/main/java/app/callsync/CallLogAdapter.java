/*
 * Renders call log entries in a list where some positions are date header rows rather than call
 * rows. Callers mark header positions with addHeaderAt before the list is shown. getItemViewType,
 * isEnabled and populateRow all consult that set, so a header position shows only the day label
 * and cannot be selected. Each getView inflates or reuses the single row layout, rebinds the
 * holder for the row's kind, then fills it. Headers get formatDateLabel; call rows get a name with
 * '*' turned back into '@', a time, an hh:mm:ss duration and a direction icon.
 */
package app.callsync;

import android.app.Activity;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.deskcenter.mobile.R;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.TreeSet;

public class CallLogAdapter extends ArrayAdapter<CallLogEntry> {

	/**
	 * Caches the child views of one row; only headerView is filled for header rows, and only the
	 * other four for call rows.
	 */
	static class CallLogViewHolder {
		TextView nameView,headerView, dateView,	durationView;
		ImageView typeView;
	}

	private final Activity activity;
	private final List<CallLogEntry> entries;
	private final int layoutResource;
	/**
	 * Positions in the list that are day headers; the entry stored at such a position is the first
	 * call of that day, which appears again as a normal row right after.
	 */
	private final TreeSet<Integer> headerPositions = new TreeSet<Integer>();

	public CallLogAdapter(Activity activity, int resource,List<CallLogEntry> entries) {
		super(activity, resource, entries);
		this.activity = activity;
		this.layoutResource = resource;
		this.entries = entries;
	}

	private void bindViewHolder(CallLogViewHolder holder,int position,View row) {
		// The same layout serves both row kinds, so which views are looked up depends on the
		// position, not on how the row was first inflated.
		if (getItemViewType(position) == 1) {
			holder.headerView = (TextView)row.findViewById(R.id.callLogDateHeader);
		} else {
			holder.nameView = (TextView) row.findViewById(R.id.callLogNameTextView);
			holder.dateView = (TextView) row.findViewById(R.id.callLogDateTextView);
			holder.durationView = (TextView) row.findViewById(R.id.callLogDurationTextView);
			holder.typeView = (ImageView) row.findViewById(R.id.callLogTypeImageView);
		}
	}

	private String formatTime(long rawTime) {
		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(rawTime);
		if (isToday(cal)) {
			return new SimpleDateFormat("HH:mm", Locale.US).format(Long.valueOf(rawTime));
		}
		// Moving the time forward a day and testing isToday again detects yesterday: a call at
		// 23:00 yesterday then falls on today's date, so the result is the yesterday string plus "
		// 23:00".
		cal.add(Calendar.DAY_OF_MONTH, 1);
		if (isToday(cal)) {
			return activity.getString(R.string.yesterday)+ " "+ new SimpleDateFormat("HH:mm", Locale.US).format(Long.valueOf(rawTime));
		}
		return new SimpleDateFormat("dd MM yyyy HH:mm", Locale.US).format(Long.valueOf(rawTime));
	}

	private String formatDuration(long rawDuration) {
		int duration = (int) rawDuration;
		int seconds, minutes, hours;
		String sHours, sMinutes, sSeconds, result;

		// Splits seconds into hours, minutes and seconds. 3725 gives 1 hour with 125 left, then 2
		// minutes and 5 seconds, formatted as "01:02:05". Each part is zero-padded to two digits,
		// while hours of 100 or more print all their digits.
		hours = duration / 3600;
		duration -= hours * 3600;
		minutes = duration / 60;
		duration -= minutes * 60;
		seconds = duration;

		if (hours < 10) {
			sHours = "0" + hours + ":";
		} else {
			sHours = hours + ":";
		}
		if (minutes < 10) {
			sMinutes = "0" + minutes + ":";
		} else {
			sMinutes = minutes + ":";
		}
		if (seconds < 10) {
			sSeconds = "0" + seconds;
		} else {
			sSeconds = "" + seconds;
		}
		result = sHours + sMinutes + sSeconds;
		return result;
	}

	private String restoreName(String name) {
		return name.replace("*", "@");
	}

	/**
	 * Compares year and day of year against the current clock in the default time zone, so the
	 * result depends on when it is called.
	 */
	private boolean isToday(Calendar cal) {
		Calendar today = Calendar.getInstance();
		return (cal.get(Calendar.YEAR) == today.get(Calendar.YEAR) && cal.get(Calendar.DAY_OF_YEAR) == today
				.get(Calendar.DAY_OF_YEAR));
	}

	/**
	 * Header and call rows share one layout, so the call detail views are hidden or shown as a
	 * group on every bind.
	 */
	private void setDetailsVisibility(View row, int vis) {
		row.findViewById(R.id.callLogNameTextView).setVisibility(vis);
		row.findViewById(R.id.callLogDateTextView).setVisibility(vis);
		row.findViewById(R.id.callLogDurationTextView).setVisibility(vis);
		row.findViewById(R.id.callLogTypeImageView).setVisibility(vis);
	}
	
	/**
	 * Produces one label per calendar day: the today or yesterday string, or the device's short
	 * date format otherwise. CallLogFragment uses this label to decide where a new day starts.
	 */
	public String formatDateLabel(long rawDate) {
		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(rawDate);
		if (isToday(cal)) {
			return activity.getString(R.string.today);
		}
		cal.add(Calendar.DAY_OF_MONTH, 1);
		if (isToday(cal)) {
			return activity.getString(R.string.yesterday);
		}
		java.text.DateFormat formatter = DateFormat.getDateFormat(activity.getApplicationContext());
		String date = formatter.format(Long.valueOf(rawDate));
		return date;
	}

	@Override
	public View getView(final int position, View convertView, final ViewGroup parent) {
		View row = convertView;
		CallLogViewHolder holder;
		if (row == null) {
			LayoutInflater inflater = activity.getLayoutInflater();
			row = inflater.inflate(layoutResource, parent, false);
			holder = new CallLogViewHolder();
			bindViewHolder(holder,position, row);
			row.setTag(holder);
		} else {
			holder = (CallLogViewHolder) row.getTag();
			// A recycled row may have been the other kind, so the holder is rebound every time
			// rather than only when the row is inflated.
			bindViewHolder(holder, position, row);
		}
		populateRow(holder, position, row);
		return row;
	}

	public void populateRow(CallLogViewHolder holder, int position, View row) {
		CallLogEntry entry = entries.get(position);
		if (getItemViewType(position) == 1) {
			holder.headerView.setVisibility(View.VISIBLE);
			holder.headerView.setText(formatDateLabel(entry.getDate()));
			// Header rows hide the divider and the call details; call rows below restore both and
			// hide the header view, undoing whatever the recycled row last showed.
			row.findViewById(R.id.divider).setVisibility(View.GONE);
			setDetailsVisibility(row, View.GONE);
		} else {
			row.findViewById(R.id.divider).setVisibility(View.VISIBLE);
			row.findViewById(R.id.callLogDateHeader).setVisibility(View.GONE);
			setDetailsVisibility(row, View.VISIBLE);
			holder.nameView.setText(restoreName(entry.getDisplayName()));
			holder.dateView.setText(formatTime(entry.getDate()));
			holder.durationView.setText(formatDuration(entry.getDuration()));
			
			// Type 1 is shown as incoming and 2 as outgoing; every other value falls through to
			// the missed icon. The tag string records which icon was set.
			if (entry.getCallType() == 1) {
				holder.typeView.setImageResource(R.drawable.incoming_call);
				holder.typeView.setTag("incoming");
			} else if (entry.getCallType() == 2) {
				holder.typeView.setImageResource(R.drawable.outgoing_call);
				holder.typeView.setTag("outgoing");
			}else {
				holder.typeView.setImageResource(R.drawable.missed_call);
				holder.typeView.setTag("missed_call");
			}
		}
	}

	public void addHeaderAt(int position) {
		headerPositions.add(position);
	}
	
	@Override
	public int getItemViewType(int position) {
		if (headerPositions.contains(position))
			return 1;
		else
			return 0;
	}
	
	@Override
	public boolean isEnabled(int position) {
		// Header rows are neither clickable nor selectable.
		return (getItemViewType(position) == 0);
	}
}
