/*
 * Lets the user pick a date range for network usage and returns it to the caller. The earliest
 * selectable day is one day before the user's last saved date in NetworkUsageDatabase, or
 * yesterday when nothing is saved. The upper bound passed to the picker is one day after today.
 * Once the selection holds two or more dates, they are returned as "selectedDate" with RESULT_OK
 * and the activity finishes.
 */
package com.lannomex.android.bormdm.app.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.lannomex.android.bormdm.app.PrefManager;
import network.usage.NetworkUsageDatabase;
import com.deskcenter.mobile.R;
import com.squareup.timessquare.CalendarPickerView;

import java.io.Serializable;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class CalendarPickerViewActivity extends base.BaseActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_calendar_picker_view);
		final CalendarPickerView calendarView = (CalendarPickerView)findViewById( R.id.calendar_view );
		PrefManager userPrefs = new PrefManager(getApplicationContext());
		NetworkUsageDatabase networkUsageDatabase = new NetworkUsageDatabase(getApplicationContext());
		long lastSavedDate = networkUsageDatabase.getLastSavedDate(userPrefs.getUserName());
		// A stored value of 0 means no saved date, so the current time is used instead.
		long savedDate = lastSavedDate == 0 ? Calendar.getInstance().getTimeInMillis() : lastSavedDate;
		Calendar lastSavedDateCalendar = Calendar.getInstance();
		lastSavedDateCalendar.setTimeInMillis(savedDate);
		// Example: a last saved date on day D makes day D-1 the first bound; with nothing saved,
		// the first bound is yesterday.
		lastSavedDateCalendar.add(Calendar.DATE, -1);
		Date firstDay = lastSavedDateCalendar.getTime();
		Calendar maxAllowedDate = Calendar.getInstance();
		maxAllowedDate.add(Calendar.DATE, 1);
		Date lastday = maxAllowedDate.getTime();
		calendarView.init(firstDay,lastday).inMode(CalendarPickerView.SelectionMode.RANGE);
		calendarView.setOnDateSelectedListener(new CalendarPickerView.OnDateSelectedListener() {
			@Override
			public void onDateSelected(Date date) {
				List<Date> dateList = calendarView.getSelectedDates();
				// The first tap of a range selects a single date and is ignored; the tap that
				// completes the range returns the result.
				if (dateList.size()>=2) {
					Intent intent = new Intent();
					// The List is cast to Serializable for putExtra, so the caller must read it
					// back as a serializable extra.
					intent.putExtra("selectedDate",(Serializable)dateList);
					setResult(Activity.RESULT_OK, intent);
					finish();

				}
			}

			@Override
			public void onDateUnselected(Date date) {

			}
		});
	}

}
