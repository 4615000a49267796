/*
 * Immutable, serializable value holding a coordinate, a distance and a name that may be null. The
 * constructor assigns every field and then validates, so an out-of-range value never produces an
 * instance. The latitude bounds are inclusive at -90 and 90, and the longitude bounds at -180 and
 * 180. equals and hashCode both use all four fields, so the type works as a map key and in
 * containment checks.
 */
package com.lannomex.android.bormdm.app.policy;

import java.io.Serializable;

public class LocationRestriction implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Shift that folds a long's high 32 bits onto its low 32 bits in hashCode.
     */
    private static final int HASH_CODE_BITS = 32;
    private static final int HASH_CODE_CONSTANT = 31;
    private static final double LATITUDE_MAX = 90;
    private static final double LATITUDE_MIN = -90;
    private static final double LONGITUDE_MAX = 180;
    private static final double LONGITUDE_MIN = -180;

    private final int distance;
    private final double latitude;
    private final double longitude;
    private final String name;

    public LocationRestriction(double latitude, double longitude, int distance, String name) throws InvalidLocationRestrictionException {
        this.latitude = latitude;
        this.longitude = longitude;
        this.distance = distance;
        this.name = name;
        // Runs after assignment because the checks read the fields; a throw here means the caller
        // never receives the object.
        validateInputs();
    }

    private void validateInputs() throws InvalidLocationRestrictionException{
        if(latitude < LATITUDE_MIN || latitude > LATITUDE_MAX) {
            throw new InvalidLocationRestrictionException("Invalid latitude value! Must be between " + LATITUDE_MIN + " and " + LATITUDE_MAX);
        }
        if(longitude < LONGITUDE_MIN || longitude > LONGITUDE_MAX) {
            throw new InvalidLocationRestrictionException("Invalid longitude value! Must be between " + LONGITUDE_MIN + " and " + LONGITUDE_MAX);
        }
        // Zero is accepted; only values below zero are rejected.
        if(distance < 0) {
            throw new InvalidLocationRestrictionException("Distance is negative!");
        }
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        LocationRestriction that = (LocationRestriction) o;

        if (distance != that.distance) return false;
        // Double.compare treats 0.0 and -0.0 as different and NaN as equal to itself, which agrees
        // with the doubleToLongBits values hashCode uses.
        if (Double.compare(that.latitude, latitude) != 0) return false;
        if (Double.compare(that.longitude, longitude) != 0) return false;
        // Two null names count as equal; a null and a non-null name do not.
        return !(name != null ? !name.equals(that.name) : that.name != null);

    }

    @Override
    public int hashCode() {
        int result;
        long temp;
        temp = Double.doubleToLongBits(latitude);
        // Example: latitude 0.0 has all-zero bits, so this term is 0.
        result = (int) (temp ^ (temp >>> HASH_CODE_BITS));
        temp = Double.doubleToLongBits(longitude);
        result = HASH_CODE_CONSTANT * result + (int) (temp ^ (temp >>> HASH_CODE_BITS));
        result = HASH_CODE_CONSTANT * result + distance;
        // A null name contributes 0, consistent with equals treating two nulls as equal.
        result = HASH_CODE_CONSTANT * result + (name != null ? name.hashCode() : 0);
        return result;
    }

    public int getDistance() {
        return distance;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public String getName() {
        return name;
    }
}
