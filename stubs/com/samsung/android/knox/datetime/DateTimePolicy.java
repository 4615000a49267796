// Stand-in for the Samsung Knox SDK class com.samsung.android.knox.datetime.DateTimePolicy (a
// device SDK, not served): keeps what is set through it.
package com.samsung.android.knox.datetime;

import java.util.Calendar;
import java.util.TimeZone;

public class DateTimePolicy {
    private boolean automaticTime = true;
    private boolean dateTimeChangeEnabled = true;
    private String timeZone = TimeZone.getDefault().getID();
    private long dateTimeMillis;

    public boolean setAutomaticTime(boolean enable) {
        automaticTime = enable;
        return true;
    }

    public boolean getAutomaticTime() {
        return automaticTime;
    }

    public boolean setDateTimeChangeEnabled(boolean enable) {
        dateTimeChangeEnabled = enable;
        return true;
    }

    public boolean isDateTimeChangeEnabled() {
        return dateTimeChangeEnabled;
    }

    public boolean setTimeZone(String id) {
        if (id == null) {
            return false;
        }
        timeZone = id;
        return true;
    }

    public String getTimeZone() {
        return timeZone;
    }

    /** Month is 0-based as in Calendar. */
    public boolean setDateTime(int day, int month, int year, int hour, int minute, int second) {
        Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone(timeZone));
        calendar.set(year, month, day, hour, minute, second);
        dateTimeMillis = calendar.getTimeInMillis();
        return true;
    }

    public long getDateTime() {
        return dateTimeMillis;
    }
}
