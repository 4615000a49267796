/*
 * Describes when a policy may apply. A daily time window, either all day or from a start to an end
 * hour and minute, is combined with optional repeat rules that pick the days: every day, listed
 * weekdays, a day of the month, a yearly month and day, or a one-off date range. Criterion fills
 * it through the constructors and setters, then calls getStartDate and getEndDate to place the
 * window on a given day before reading the repeat fields. The time fields are set only by a
 * constructor, and setNoRepeatStartDate and setNoRepeatEndDate copy them onto the dates, so those
 * setters reflect the constructed times. The toString helpers chain localized lines into one
 * string.
 */
package com.lannomex.android.bormdm.app.policy;

import android.content.Context;

import com.deskcenter.mobile.R;

import java.io.Serializable;
import java.text.DateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;

public class DateRestriction implements Serializable {

	public static final int DAYS_IN_A_WEEK = 7;

	public static final int DECIMAL_NUMBER = 10;

	public static final int HASH_CODE_CONSTANT = 31;

	public static final int HOURS_IN_A_DAY = 24;

	public static final int MILLISECONDS_IN_A_SECOND = 1000;

	public static final int MINUTES_IN_A_HOUR = 60;

	public static final int SECONDS_IN_A_MINUTE = 60;

	private static final long serialVersionUID = 1L;

	/**
	 * Each repeat field stays null, or false, until its setter runs, and the matching code reads
	 * null as the rule being unset.
	 */
	private Boolean dailyRepeat = null;

	/**
	 * Holds Calendar.DAY_OF_WEEK values after conversion, not the raw numbers passed to
	 * setWeeklyRepeat.
	 */
	private Integer[] weeklyRepeat = null;

	private Integer monthlyRepeat = null;

	private Integer yearlyRepeatMonth = null; // 0 for January, 1 for February etc.

	private Integer yearlyRepeatDayOfMonth = null;

	private boolean noRepeat = false;

	/**
	 * Both one-off bounds carry the window times, so they are full timestamps rather than plain
	 * days.
	 */
	private Calendar noRepeatStartDate = null;

	private Calendar noRepeatEndDate = null;

	// Time
	private final boolean allDay;

	/**
	 * For an all-day restriction these four stay 0, so getStartDate yields midnight; otherwise the
	 * four-argument constructor validates them.
	 */
	private int startHour;

	private int startMinute;

	private int endHour;

	private int endMinute;

	/**
	 * change from range of [0,6] to range of [1,7]
	 */
	private Integer[] convertToJavaFormat(Integer[] weeklist) {
		// Adds 2 and wraps 8 to 1, so input 0 becomes 2 (Calendar.MONDAY) and 6 becomes 1
		// (Calendar.SUNDAY), meaning the input scale starts with Monday. A new array is returned
		// and the argument is left unchanged.
		Integer[] jlist = new Integer[weeklist.length];
		for (int i = 0; i < weeklist.length; i++) {
			jlist[i] = weeklist[i] + 2;
			if (jlist[i] == 8) {
				jlist[i] = 1;
			}
		}
		return jlist;
	}

	private String getTimeAsTwoDigit(int time) {
		String timeStr = Integer.toString(time);
		// Pads single digits with a zero, e.g. 7 gives "07" while 12 stays "12".
		if (time < DECIMAL_NUMBER) {
			timeStr = "0" + time;
		}
		return timeStr;
	}

	private void setCalendarToHighestTime(Calendar cal) {
		// Sets 23:59:59.999, the last instant of the day, which serves as the end of all-day
		// windows.
		cal.set(Calendar.HOUR_OF_DAY, HOURS_IN_A_DAY - 1);
		cal.set(Calendar.MINUTE, MINUTES_IN_A_HOUR - 1);
		cal.set(Calendar.SECOND, SECONDS_IN_A_MINUTE - 1);
		cal.set(Calendar.MILLISECOND, MILLISECONDS_IN_A_SECOND - 1);
	}

	/**
	 * Upper limits are exclusive in validateNumber, so hours must be 0 to 23 and minutes 0 to 59.
	 * The start must then not be later than the end, e.g. 10:30 to 10:15 is rejected while 10:15
	 * to 10:15 is accepted.
	 */
	private void validateInputs() throws InvalidDateRestrictionException {
		// check if hour is between 0 and 23
		validateNumber("startHour", startHour, 0, HOURS_IN_A_DAY);

		// check if minute is between 0 and 59
		validateNumber("startMinute", startMinute, 0, MINUTES_IN_A_HOUR);

		// check if hour is between 0 and 23
		validateNumber("endHour", endHour, 0, HOURS_IN_A_DAY);

		// check if minute is between 0 and 59
		validateNumber("endMinute", endMinute, 0, MINUTES_IN_A_HOUR);

		// check if start time <= end time
		if (startHour > endHour || (startHour == endHour && startMinute > endMinute)) {
			throw new InvalidDateRestrictionException("Start time must be before or equal to end time");
		}
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;

		DateRestriction that = (DateRestriction)o;

		// Compares every field that hashCode combines, including the weekday array by content.
		if (allDay != that.allDay) return false;
		if (endHour != that.endHour) return false;
		if (endMinute != that.endMinute) return false;
		if (noRepeat != that.noRepeat) return false;
		if (startHour != that.startHour) return false;
		if (startMinute != that.startMinute) return false;
		if (dailyRepeat != null ? !dailyRepeat.equals(that.dailyRepeat) : that.dailyRepeat != null) return false;
		if (monthlyRepeat != null ? !monthlyRepeat.equals(that.monthlyRepeat) : that.monthlyRepeat != null) return false;
		if (noRepeatEndDate != null ? !noRepeatEndDate.equals(that.noRepeatEndDate) : that.noRepeatEndDate != null) return false;
		if (noRepeatStartDate != null ? !noRepeatStartDate.equals(that.noRepeatStartDate) : that.noRepeatStartDate != null) return false;
		if (!Arrays.equals(weeklyRepeat, that.weeklyRepeat)) return false;
		if (yearlyRepeatDayOfMonth != null ? !yearlyRepeatDayOfMonth.equals(that.yearlyRepeatDayOfMonth) : that.yearlyRepeatDayOfMonth != null)
			return false;
		if (yearlyRepeatMonth != null ? !yearlyRepeatMonth.equals(that.yearlyRepeatMonth) : that.yearlyRepeatMonth != null) return false;

		return true;
	}

	/**
	 * Appends either the all-day label or the zero-padded window, e.g. times 9, 5, 17, 0 give
	 * 09:05 - 17:00, after a newline when currentStr is not empty.
	 */
	public String getAllDayString(Context context, String currentStr) {
		if (allDay) {
			if (!"".equals(currentStr)) {
				currentStr += "\n";
			}
			currentStr += context.getString(R.string.all_day);
		} else {
			if (!"".equals(currentStr)) {
				currentStr += "\n";
			}
			currentStr += context.getString(R.string.time) + ": " + getTimeAsTwoDigit(startHour) + ":" + getTimeAsTwoDigit(startMinute) + " - "
					+ getTimeAsTwoDigit(endHour) + ":" + getTimeAsTwoDigit(endMinute);
		}
		return currentStr;
	}

	/**
	 * When dailyRepeat is true, returns the localized label in place of currentStr rather than
	 * appending to it; otherwise returns currentStr unchanged.
	 */
	public String getDailyRepeatString(Context context, String currentStr) {
		if (dailyRepeat != null) {
			if (dailyRepeat.booleanValue()) {
				currentStr = context.getString(R.string.daily_repeated);
			}
		}
		return currentStr;
	}

	/**
	 * Works on a clone, so the caller's Calendar is not changed. For timed windows only the hour
	 * and minute are set, and seconds and milliseconds come from the given date, e.g. a date at
	 * 12:34:56 with an end of 17:00 gives 17:00:56.
	 */
	public Calendar getEndDate(Calendar date) {
		Calendar adjustedDate = (Calendar)date.clone();
		if (allDay) {
			setCalendarToHighestTime(adjustedDate);
		} else {
			adjustedDate.set(Calendar.HOUR_OF_DAY, endHour);
			adjustedDate.set(Calendar.MINUTE, endMinute);
		}
		return adjustedDate;
	}

	public String getMonthlyRepeatString(Context context, String currentStr) {
		// A monthly value of zero is treated as unset here.
		if (monthlyRepeat != null && monthlyRepeat.intValue() != 0) {
			if (!"".equals(currentStr)) {
				currentStr += "\n";
			}
			currentStr += context.getString(R.string.monthly_repeated) + ": " + context.getString(R.string.every_month) + ", "
					+ context.getString(R.string.on_day) + ". " + monthlyRepeat;
		}
		return currentStr;
	}

	public String getNoRepeatString(Context context, String currentStr) {
		if (noRepeat) {
			if (!"".equals(currentStr)) {
				currentStr += "\n";
			}
			// Uses the date format from the device's Android settings.
			java.text.DateFormat dateFormat = android.text.format.DateFormat.getDateFormat(context);
			// Requires both one-off bounds to be set whenever noRepeat is true; Criterion sets all
			// three together.
			currentStr += context.getString(R.string.start_date) + ": " + dateFormat.format(noRepeatStartDate.getTime()) + "\n"
					+ context.getString(R.string.end_date) + ": " + dateFormat.format(noRepeatEndDate.getTime());
		}
		return currentStr;
	}

	/**
	 * Returns a clone of date at the window start with seconds and milliseconds zeroed, e.g. a
	 * 09:30 start gives 09:30:00.000 on that day; all-day restrictions yield midnight because
	 * their start fields are 0.
	 */
	public Calendar getStartDate(Calendar date) {
		Calendar adjustedDate = (Calendar)date.clone();
		adjustedDate.set(Calendar.HOUR_OF_DAY, startHour);
		adjustedDate.set(Calendar.MINUTE, startMinute);
		adjustedDate.set(Calendar.SECOND, 0);
		adjustedDate.set(Calendar.MILLISECOND, 0);
		return adjustedDate;
	}

	public String getWeeklyRepeatString(Context context, String currentStr) {
		if (weeklyRepeat != null && weeklyRepeat.length != 0) {
			if (!"".equals(currentStr)) {
				currentStr += "\n";
			}
			currentStr += context.getString(R.string.weekly_repeated) + ":\n";
			for (Integer week : weeklyRepeat) {
				// Stored values run from 1 for Sunday to 7 for Saturday, so week - 1 indexes
				// day_names from 0; each name is followed by a space.
				currentStr += context.getResources().getStringArray(R.array.day_names)[week - 1] + " ";
			}
		}
		return currentStr;
	}

	public String getYearlyRepeatString(Context context, String currentStr) {
		if (yearlyRepeatMonth != null) {
			// yearlyRepeatMonth is 0-based, so it indexes month_names directly.
			String monthStr = context.getResources().getStringArray(R.array.month_names)[yearlyRepeatMonth];
			if (!"".equals(currentStr)) {
				currentStr += "\n";
			}
			currentStr += context.getString(R.string.yearly_repeated) + ": " + monthStr + ", " + yearlyRepeatDayOfMonth;
		}
		return currentStr;
	}

	@Override
	public int hashCode() {
		// Folds the fields in a fixed order with multiplier 31, covering the same fields that
		// equals compares.
		int result = (allDay ? 1 : 0);
		result = HASH_CODE_CONSTANT * result + startHour;
		result = HASH_CODE_CONSTANT * result + startMinute;
		result = HASH_CODE_CONSTANT * result + endHour;
		result = HASH_CODE_CONSTANT * result + endMinute;
		result = HASH_CODE_CONSTANT * result + (dailyRepeat != null ? dailyRepeat.hashCode() : 0);
		result = HASH_CODE_CONSTANT * result + (weeklyRepeat != null ? Arrays.hashCode(weeklyRepeat) : 0);
		result = HASH_CODE_CONSTANT * result + (monthlyRepeat != null ? monthlyRepeat.hashCode() : 0);
		result = HASH_CODE_CONSTANT * result + (yearlyRepeatMonth != null ? yearlyRepeatMonth.hashCode() : 0);
		result = HASH_CODE_CONSTANT * result + (yearlyRepeatDayOfMonth != null ? yearlyRepeatDayOfMonth.hashCode() : 0);
		result = HASH_CODE_CONSTANT * result + (noRepeat ? 1 : 0);
		result = HASH_CODE_CONSTANT * result + (noRepeatStartDate != null ? noRepeatStartDate.hashCode() : 0);
		result = HASH_CODE_CONSTANT * result + (noRepeatEndDate != null ? noRepeatEndDate.hashCode() : 0);
		return result;
	}

	/**
	 * @param noRepeatEndDate the noRepeatEndDate to set
	 */
	public void setNoRepeatEndDate(Date noRepeatEndDate) {
		// Creates a new Calendar in the default time zone, then sets its time. All-day
		// restrictions get 23:59:59.999. Otherwise the end hour and minute are set, and seconds
		// and milliseconds are kept from the Date, which are 0 for a date parsed from yyyy-MM-dd.
		this.noRepeatEndDate = Calendar.getInstance();

		this.noRepeatEndDate.setTime(noRepeatEndDate);
		if (allDay) {
			setCalendarToHighestTime(this.noRepeatEndDate);
		} else {
			this.noRepeatEndDate.set(Calendar.HOUR_OF_DAY, endHour);
			this.noRepeatEndDate.set(Calendar.MINUTE, endMinute);
		}
	}

	/**
	 * @param noRepeatStartDate the noRepeatStartDate to set
	 */
	public void setNoRepeatStartDate(Date noRepeatStartDate) {
		// Uses a new Calendar in the default time zone; for all-day restrictions startHour and
		// startMinute are 0, so the bound is midnight.
		this.noRepeatStartDate = Calendar.getInstance();

		this.noRepeatStartDate.setTime(noRepeatStartDate);
		this.noRepeatStartDate.set(Calendar.HOUR_OF_DAY, startHour);
		this.noRepeatStartDate.set(Calendar.MINUTE, startMinute);
		// leave seconds, milliseconds untouched
	}

	/**
	 * Builds the lines in a fixed order: the daily label, the time window, the weekdays, the
	 * monthly day, the yearly date and the one-off range.
	 */
	public String toString(Context context) {
		String result = "";
		result = getDailyRepeatString(context, result);
		result = getAllDayString(context, result);
		result = getWeeklyRepeatString(context, result);
		result = getMonthlyRepeatString(context, result);
		result = getYearlyRepeatString(context, result);
		result = getNoRepeatString(context, result);
		return result;
	}

	/**
	 * The time fields stay 0 and no validation runs, so passing false gives a 00:00 to 00:00
	 * window.
	 */
	public DateRestriction(boolean aAllDay) {
		allDay = aAllDay;
	}

	/**
	 * allDay is fixed to false and the times are checked by validateInputs, so an invalid time
	 * makes the constructor throw InvalidDateRestrictionException.
	 */
	public DateRestriction(int aStartHour, int aStartMinute, int aEndHour, int aEndMinute) throws InvalidDateRestrictionException {
		startHour = aStartHour;
		startMinute = aStartMinute;
		endHour = aEndHour;
		endMinute = aEndMinute;

		allDay = false;

		validateInputs();
	}

	/**
	 * lowerLimit is inclusive and upperLimit exclusive, e.g. an hour of 24 fails against limit 24;
	 * the message names the key and the half-open range.
	 */
	private void validateNumber(String key, int value, int lowerLimit, int upperLimit) throws InvalidDateRestrictionException {
		if (value < lowerLimit || value >= upperLimit) {
			throw new InvalidDateRestrictionException(key + " should be between [" + Integer.toString(lowerLimit) + "-"
					+ Integer.toString(upperLimit) + ")");
		}
	}

	/**
	 * @return the dailyRepeat
	 */
	public Boolean getDailyRepeat() {
		return dailyRepeat;
	}

	/**
	 * @return the monthlyRepeat
	 */
	public Integer getMonthlyRepeat() {
		return monthlyRepeat;
	}

	/**
	 * @return the noRepeatEndDate
	 */
	public Calendar getNoRepeatEndDate() {
		return noRepeatEndDate;
	}

	/**
	 * @return the noRepeatStartDate
	 */
	public Calendar getNoRepeatStartDate() {
		return noRepeatStartDate;
	}

	/**
	 * @return the weeklyRepeat
	 */
	public Integer[] getWeeklyRepeat() {
		return weeklyRepeat;
	}

	/**
	 * @return the yearlyRepeatDayOfMonth
	 */
	public Integer getYearlyRepeatDayOfMonth() {
		return yearlyRepeatDayOfMonth;
	}

	/**
	 * @return the yearlyRepeatMonth
	 */
	public Integer getYearlyRepeatMonth() {
		return yearlyRepeatMonth;
	}

	/**
	 * @return the noRepeat
	 */
	public boolean isNoRepeat() {
		return noRepeat;
	}

	/**
	 * @param dailyRepeat the dailyRepeat to set
	 */
	public void setDailyRepeat(Boolean dailyRepeat) {
		this.dailyRepeat = dailyRepeat;
	}

	/**
	 * @param monthlyRepeat the monthlyRepeat to set
	 */
	public void setMonthlyRepeat(Integer monthlyRepeat) {
		this.monthlyRepeat = monthlyRepeat;
	}

	/**
	 * @param noRepeat the noRepeat to set
	 */
	public void setNoRepeat(boolean noRepeat) {
		this.noRepeat = noRepeat;
	}

	/**
	 * @param weeklyRepeat the weeklyRepeat to set
	 */
	public void setWeeklyRepeat(Integer[] weeklyRepeat) {
		// Stores a converted copy, so later changes to the caller's array do not affect it; see
		// convertToJavaFormat for the mapping.
		this.weeklyRepeat = convertToJavaFormat(weeklyRepeat);
	}

	/**
	 * @param yearlyRepeatDayOfMonth the yearlyRepeatDayOfMonth to set
	 */
	public void setYearlyRepeatDayOfMonth(Integer yearlyRepeatDayOfMonth) {
		this.yearlyRepeatDayOfMonth = yearlyRepeatDayOfMonth;
	}

	/**
	 * @param yearlyRepeatMonth the yearlyRepeatMonth to set
	 */
	public void setYearlyRepeatMonth(Integer yearlyRepeatMonth) {
		// Expects a 0-based month, as Calendar.MONTH uses; Criterion subtracts 1 from the JSON
		// value before calling.
		this.yearlyRepeatMonth = yearlyRepeatMonth;
	}
}
