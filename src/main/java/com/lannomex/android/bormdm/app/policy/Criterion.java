/*
 * Holds up to three optional conditions, a Wi-Fi SSID, a circular geographic area and a date/time
 * schedule, and decides whether a given connection, moment and place satisfy all of them. A
 * criterion is built directly or from a policy JSON object whose "SSID", "locationId" and "date"
 * members are read, with the schedule filled into a DateRestriction through its constructors and
 * setters. isCriterionMatchedFor checks SSID, then date, then location, and stops at the first
 * failure. A null date or location restriction always passes. equals and hashCode use the same
 * three fields, and toString(Context) renders the set conditions one per line.
 */
package com.lannomex.android.bormdm.app.policy;

import android.content.Context;
import android.location.Location;

import com.lannomex.android.bormdm.app.Util;
import com.lannomex.android.bormdm.app.AppLogger;
import com.deskcenter.mobile.R;

import app.network.SecureConnectionManager;

import java.io.Serializable;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.policy2.PolicyManager;

public class Criterion  implements Serializable {

	public static final int HASH_CODE_CONSTANT = 31;

	private static final String TAG = "Criterion";

	private static final long serialVersionUID = 1L;

	private DateRestriction dateRestriction;

	private LocationRestriction locationRestriction;

	private String ssidRestriction;

	/**
	 * Stores the given restrictions as they are; any of them may be null to leave that condition
	 * unrestricted.
	 */
	public Criterion(String ssidRestriction, LocationRestriction locationRestriction, DateRestriction dateRestriction) {
		this.ssidRestriction = ssidRestriction;
		this.locationRestriction = locationRestriction;
		this.dateRestriction = dateRestriction;
	}

	/**
	 * Parses both bounds as year-month-day strings, and a malformed string raises ParseException.
	 * The setters then stamp the restriction's own start and end times onto these days, so the
	 * DateRestriction must already hold its times, which createDateRestriction ensures by
	 * constructing it first.
	 */
	private void addNoRepeatDateRestriction(DateRestriction dateRestriction, JSONObject dateJSON) throws JSONException, ParseException {
		DateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
		JSONObject nRepeat = dateJSON.getJSONObject("noRepeat");

		String startDateStr = nRepeat.getString("startDate");
		String endDateStr = nRepeat.getString("endDate");
		Date startDate = format.parse(startDateStr);
		Date endDate = format.parse(endDateStr);

		dateRestriction.setNoRepeatStartDate(startDate);
		dateRestriction.setNoRepeatEndDate(endDate);
		dateRestriction.setNoRepeat(true);
	}

	/**
	 * Copies the JSON integers into an array for setWeeklyRepeat, which remaps them to Calendar
	 * day-of-week values; an empty JSON array leaves weeklyRepeat null, so isDateMatched falls
	 * through to the other repeat kinds.
	 */
	private void addWeeklyRepeatDateRestriction(DateRestriction dateRestriction, JSONObject dateJSON) throws JSONException {
		JSONArray weekRepeatJSON = dateJSON.getJSONArray("weeklyRepeat");

		int weeklyListLen = weekRepeatJSON.length();
		if (weeklyListLen != 0) {
			Integer[] weeklyRepeat = new Integer[weeklyListLen];
			for (int i = 0; i < weeklyListLen; i++) {
				weeklyRepeat[i] = weekRepeatJSON.getInt(i);
			}

			dateRestriction.setWeeklyRepeat(weeklyRepeat);
		}
	}

	private void addYearlyRepeatDateRestriction(DateRestriction dateRestriction, JSONObject dateJSON) throws JSONException {
		JSONObject yearRepeatJSON = dateJSON.getJSONObject("yearlyRepeat");
		// The JSON month is 1-based, e.g. 3 is stored as 2, which matches Calendar.MONTH in the
		// comparison done by isDateMatched.
		dateRestriction.setYearlyRepeatMonth(yearRepeatJSON.getInt("month") - 1); // 0 for January, 1 for February etc.
		dateRestriction.setYearlyRepeatDayOfMonth(yearRepeatJSON.getInt("day"));
	}

	/**
	 * Returns DateRestriction object initiated from the "date" member of the given JSONObject
	 */
	private DateRestriction createDateRestriction(JSONObject jsonObject) throws JSONException, ParseException, InvalidDateRestrictionException {
		DateRestriction dateRestriction = null;
		JSONObject dateJSON = null;

		dateJSON = jsonObject.getJSONObject("date");

		// Only an explicit true "allDay" gives an all-day window; when the key is missing or
		// false, "startTime" and "endTime" objects with "h" and "m" are required, getJSONObject
		// throws JSONException if either is absent, and the four-argument constructor rejects
		// out-of-range or reversed times.
		if (dateJSON.has("allDay") && dateJSON.getBoolean("allDay")) {
			dateRestriction = new DateRestriction(dateJSON.getBoolean("allDay"));
		} else {
			JSONObject startTime = dateJSON.getJSONObject("startTime");
			JSONObject endTime = dateJSON.getJSONObject("endTime");

			dateRestriction = new DateRestriction(startTime.getInt("h"), startTime.getInt("m"), endTime.getInt("h"), endTime.getInt("m"));
		}

		// Once a dateRestriction object is created, add additional values
		if (dateJSON.has("repeat")) {
			JSONObject repeat = dateJSON.getJSONObject("repeat");

			// Every present repeat key is applied here, but isDateMatched honours only the first
			// one set, in the order daily, weekly, monthly, yearly, one-off.
			if (repeat.has("dailyRepeat")) {
				dateRestriction.setDailyRepeat(repeat.getBoolean("dailyRepeat"));
			}
			if (repeat.has("weeklyRepeat")) {
				addWeeklyRepeatDateRestriction(dateRestriction, repeat);
			}
			if (repeat.has("monthlyRepeat")) {
				dateRestriction.setMonthlyRepeat(repeat.getInt("monthlyRepeat"));
			}
			if (repeat.has("yearlyRepeat")) {
				addYearlyRepeatDateRestriction(dateRestriction, repeat);
			}
			if (repeat.has("noRepeat")) {
				addNoRepeatDateRestriction(dateRestriction, repeat);
			}
		}

		return dateRestriction;
	}

	private LocationRestriction createLocationRestriction(JSONObject jsonObject) throws JSONException, InvalidLocationRestrictionException {
		JSONObject locationIdJSON = jsonObject.getJSONObject("locationId");
		LocationRestriction restriction = new LocationRestriction(locationIdJSON.getDouble("latitude"), locationIdJSON.getDouble("longitude"),
				locationIdJSON.getInt("radius"), locationIdJSON.getString("locationName"));
		return restriction;
	}

	/**
	 * Checks if the date object only holds an empty weekly repeat list
	 */
	private boolean isDateEmpty(JSONObject jSONObject) throws JSONException {
		JSONObject emptyJson = new JSONObject("{ \"repeat\" : { \"weeklyRepeat\" : [  ] } }");

		// A match makes the JSON constructor skip the date restriction, leaving it null so every
		// date passes.
		return Util.jsonObjectsEqual(jSONObject.getJSONObject("date"), emptyJson);
	}

	private boolean isDateMatched(Calendar aDate) {
		boolean allow = false;

		if (dateRestriction == null) {
			AppLogger.debug(TAG, "Date restriction, date is null; allow.");
			return true;
		}
		// The time of day is tested first: aDate must lie strictly between the day's start and end
		// as placed by DateRestriction, e.g. with 09:00 to 17:00, noon passes and exactly
		// 09:00:00.000 fails. Only then are the repeat rules checked.
		if (isInDateRange(aDate, dateRestriction.getStartDate(aDate), dateRestriction.getEndDate(aDate))) {
			if (dateRestriction.getDailyRepeat() != null && dateRestriction.getDailyRepeat()) {
				allow = true;
			} else {
				// Whenever the weekday array is set it decides alone, and the monthly, yearly and
				// one-off settings are not consulted.
				if (dateRestriction.getWeeklyRepeat() != null) {
					allow = isInWeeklyList(aDate, dateRestriction.getWeeklyRepeat());
				} else if (dateRestriction.getMonthlyRepeat() != null) {
					allow = aDate.get(Calendar.DAY_OF_MONTH) == dateRestriction.getMonthlyRepeat();
				} else if (dateRestriction.getYearlyRepeatMonth() != null && dateRestriction.getYearlyRepeatDayOfMonth() != null) {
					allow = aDate.get(Calendar.MONTH) == dateRestriction.getYearlyRepeatMonth()
							&& aDate.get(Calendar.DAY_OF_MONTH) == dateRestriction.getYearlyRepeatDayOfMonth();
				} else if (dateRestriction.isNoRepeat()) {
					// For one-off restrictions whole timestamps are compared, so the window runs
					// from the start time on the first day to the end time on the last day, both
					// exclusive.
					allow = isInDateRange(aDate, dateRestriction.getNoRepeatStartDate(), dateRestriction.getNoRepeatEndDate());
				} else {
					AppLogger.info(TAG, "Date restriction, no restriction criteria is set; allow.");
					allow = true;
				}
			}
		} else {
			AppLogger.warn(TAG, "Date restriction, time does not match; do not allow!");

			return false;
		}

		AppLogger.debug(TAG, "Date restriction, allow=" + allow);

		return allow;
	}

	private boolean isInDateRange(Calendar date, Calendar startDate, Calendar endDate) {
		// Both bounds are exclusive: a date equal to either bound is outside the range.
		return date.after(startDate) && date.before(endDate);
	}

	/**
	 * @param calendar Calendar given to check repeated
	 * @param weeklyList repeated days
	 */
	private boolean isInWeeklyList(Calendar calendar, Integer[] weeklyList) {
		boolean result = false;
		// DAY_OF_WEEK gives 1 for Sunday through 7 for Saturday, the same scale that
		// setWeeklyRepeat converts the stored list to.
		int dayOfWeek = calendar.get(Calendar.DAY_OF_WEEK);
		for (Integer day : weeklyList) {
			if (day == dayOfWeek) {
				result = true;
				break;
			}
		}
		return result;
	}

	private boolean isLocationMatched(Location applied) {
		boolean allow = true;
		if (locationRestriction == null) {
			allow = true;
		} else {
			// Runs whenever a location restriction exists, before it is known whether the device
			// location is available or inside the area.
			PolicyManager.setPendingApply(true);

			if (applied == null) {
				// Without a device location, a location-restricted criterion never matches.
				allow = false;
			} else {
				Location mine = new Location("");
				mine.setLatitude(locationRestriction.getLatitude());
				mine.setLongitude(locationRestriction.getLongitude());
				// Location.distanceTo returns metres, so getDistance is compared as a radius in
				// metres around the configured point.
				allow = isInLocation(mine, locationRestriction.getDistance(), applied);
			}
		}
		return allow;
	}

	/**
	 * Check if device wifi ssid is the restricted one
	 */
	private boolean isSsidMatched(SecureConnectionManager secureConnectionManager) {

		boolean allow;
		// Null means no SSID condition, while an empty string blocks every match.
		if (ssidRestriction == null) {
			allow = true;
		} else if ("".equals(ssidRestriction)) {
			allow = false;
		} else {
			String wifiSsid = secureConnectionManager.getWifiSsid();

			// wifiSsid is null or unknown, then it is false
			if (wifiSsid != null && !"<unknown ssid>".equals(wifiSsid)) {
				// remove \" escape characters around ssid name
				wifiSsid = wifiSsid.replaceAll("\"", "");

				// After all double quotes are removed the comparison is exact and case-sensitive,
				// e.g. a reported "Office" with quotes matches the restriction Office.
				allow = wifiSsid.equals(ssidRestriction);
			} else {
				allow = false;
			}
		}

		return allow;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;

		Criterion criterion = (Criterion)o;

		if (dateRestriction != null ? !dateRestriction.equals(criterion.dateRestriction) : criterion.dateRestriction != null) return false;
		if (locationRestriction != null ? !locationRestriction.equals(criterion.locationRestriction) : criterion.locationRestriction != null)
			return false;
		if (ssidRestriction != null ? !ssidRestriction.equals(criterion.ssidRestriction) : criterion.ssidRestriction != null) return false;

		return true;
	}

	public DateRestriction getDateRestriction() {
		return dateRestriction;
	}

	public LocationRestriction getLocationRestriction() {
		return locationRestriction;
	}

	@Override
	public int hashCode() {
		// Combines the same three fields that equals compares, so equal criteria get equal hash
		// codes.
		int result = ssidRestriction != null ? ssidRestriction.hashCode() : 0;
		result = HASH_CODE_CONSTANT * result + (locationRestriction != null ? locationRestriction.hashCode() : 0);
		result = HASH_CODE_CONSTANT * result + (dateRestriction != null ? dateRestriction.hashCode() : 0);
		return result;
	}

	public boolean isCriterionMatchedFor(SecureConnectionManager secureConnectionManager, Calendar aDate, Location aLocation) {
		// Because of short-circuiting, the date check runs only when the SSID matches, and the
		// location check, with its PolicyManager call, only when both earlier checks pass.
		return isSsidMatched(secureConnectionManager) && isDateMatched(aDate) && isLocationMatched(aLocation);
	}

	private static boolean isInLocation(Location you, int radius, Location me) {
		// Strictly less than: a device exactly on the radius counts as outside.
		return you.distanceTo(me) < radius;
	}

	/**
	 * Use JSONObject to create Criterion object
	 */
	public Criterion(JSONObject jsonObject) throws JSONException, ParseException, InvalidDateRestrictionException, InvalidLocationRestrictionException {

		// isNull is true for a missing key as well as for an explicit JSON null, so either case
		// leaves that restriction null and unrestricted.
		if (!jsonObject.isNull("SSID")) {
			ssidRestriction = jsonObject.getString("SSID");
		}
		if (!jsonObject.isNull("locationId")) {
			locationRestriction = createLocationRestriction(jsonObject);
		}
		if (!jsonObject.isNull("date")) {
			// A date object holding nothing but an empty weekly list is treated as no date
			// restriction rather than parsed.
			if (isDateEmpty(jsonObject)) {
				AppLogger.warn(TAG, "date json is empty.");
			} else {
				dateRestriction = createDateRestriction(jsonObject);
			}
		}

	}

	/**
	 * Lists the date text first, then the SSID, then the localized location label with its name,
	 * separated by newlines; returns an empty string when no restriction is set.
	 */
	public String toString(Context context) {
		String result = "";
		if (dateRestriction != null) {
			result += dateRestriction.toString(context);
		}
		if (ssidRestriction != null) {
			if (!"".equals(result)) {
				result += "\n";
			}
			result += "SSID: " + ssidRestriction;
		}
		if (locationRestriction != null) {
			if (!"".equals(result)) {
				result += "\n";
			}
			result += context.getString(R.string.location_name) + ": " + locationRestriction.getName();
		}
		return result;
	}
}
