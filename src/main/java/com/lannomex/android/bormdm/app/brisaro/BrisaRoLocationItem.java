/*
 * Holds one location fix and a cell info object as a value with null-aware equality. The
 * constructor copies each reading out of the Android Location into a boxed field, so a null
 * Location gives an item whose six location fields are all null while the cell can still be set.
 * equals and hashCode check the same seven fields in the same order, so equal items always hash
 * alike.
 */
package com.lannomex.android.bormdm.app.brisaro;

import android.location.Location;

import com.lannomex.android.bormdm.app.BaseRequest;
import com.lannomex.android.bormdm.app.location.GsmCellInfo;

public class BrisaRoLocationItem extends BaseRequest {

	private final Double latitude;
	private final Double longitude;
	private final Float accuracy;
	private final Double altitude;
	private final String provider;
	private final Long date;
	private final GsmCellInfo cell;

	public BrisaRoLocationItem(Location loc, GsmCellInfo gsmCell) {
		// Each reading is copied once, at construction, into a boxed field so that a missing fix
		// can be stored as null rather than as zero. Later changes to the Location object
		// therefore do not reach this item.
		this.latitude = loc == null ? null : loc.getLatitude();
		this.longitude = loc == null ? null : loc.getLongitude();
		this.accuracy = loc == null ? null : loc.getAccuracy();
		this.altitude = loc == null ? null : loc.getAltitude();
		this.provider = loc == null ? null : loc.getProvider();
		// Location.getTime() is the fix time in milliseconds since the epoch, boxed here so that
		// it can also be null.
		this.date = loc == null ? null : loc.getTime();
		// The cell is stored as given and does not depend on loc, so it may be null while loc is
		// set, or set while loc is null.
		this.cell = gsmCell;
	}

	@Override
	public boolean equals(final Object o) {
		if (this == o) {
			return true;
		}
		// Comparing getClass() means that an instance of a subclass never equals an instance of
		// this class.
		if ((o == null) || (this.getClass() != o.getClass())) {
			return false;
		}

		final BrisaRoLocationItem m = (BrisaRoLocationItem) o;

		// Each check counts two nulls as equal and a null against a non-null as different.
		// Double.equals treats NaN as equal to NaN and 0.0 as different from -0.0.
		if (this.latitude != null ? !this.latitude.equals(m.latitude)
				: m.latitude != null) {
			return false;
		}
		if (this.longitude != null ? !this.longitude.equals(m.longitude)
				: m.longitude != null) {
			return false;
		}
		if (this.accuracy != null ? !this.accuracy.equals(m.accuracy)
				: m.accuracy != null) {
			return false;
		}
		if (this.altitude != null ? !this.altitude.equals(m.altitude)
				: m.altitude != null) {
			return false;
		}
		if (this.provider != null ? !this.provider.equals(m.provider)
				: m.provider != null) {
			return false;
		}
		if (this.date != null ? !this.date.equals(m.date) : m.date != null) {
			return false;
		}
		if (this.cell != null ? !this.cell.equals(m.cell) : m.cell != null) {
			return false;
		}

		return true;
	}

	public Float getAccuracy() {
		return this.accuracy;
	}

	public Double getAltitude() {
		return this.altitude;
	}

	public GsmCellInfo getCell() {
		return this.cell;
	}

	public Long getDate() {
		return this.date;
	}

	public Double getLatitude() {
		return this.latitude;
	}

	public Double getLongitude() {
		return this.longitude;
	}

	public String getProvider() {
		return this.provider;
	}

	@Override
	public int hashCode() {
		// Uses the usual 31-multiplier fold, in which a null field adds 0. Overflow wraps
		// silently, which has no effect on hashing.
		int result = this.latitude != null ? this.latitude.hashCode() : 0;
		result = 31 * result
				+ (this.longitude != null ? this.longitude.hashCode() : 0);
		result = 31 * result
				+ (this.accuracy != null ? this.accuracy.hashCode() : 0);
		result = 31 * result
				+ (this.altitude != null ? this.altitude.hashCode() : 0);
		result = 31 * result
				+ (this.provider != null ? this.provider.hashCode() : 0);
		result = 31 * result + (this.date != null ? this.date.hashCode() : 0);
		result = 31 * result + (this.cell != null ? this.cell.hashCode() : 0);
		return result;
	}
}
