package com.lannomex.android.bormdm.app.livetracking;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Timeout and period for one live tracking session. The service takes the timeout as minutes and
 * the period as milliseconds.
 */
public class LiveTrackingParams
        implements Parcelable {
    private final int timeout;
    private final int period;

    /**
     * Defaults are a 10000 ms flush period and a 5 minute timeout.
     */
    public LiveTrackingParams() {
        this.period = 10000;
        this.timeout = 5;
    }

    public LiveTrackingParams(int timeout, int period) {
        this.timeout = timeout;
        this.period = period;
    }

    /**
     * Fields are read in the same order writeToParcel writes them, timeout then period. Changing
     * one order without the other swaps the two values.
     */
    protected LiveTrackingParams(Parcel parcel) {
        this.timeout = parcel.readInt();
        this.period = parcel.readInt();
    }

    public int describeContents() {
        return 0;
    }

    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeInt(this.timeout);
        parcel.writeInt(this.period);
    }

    public int getPeriod() {
        return this.period;
    }

    public int getTimeout() {
        return this.timeout;
    }

    public static final Parcelable.Creator<LiveTrackingParams> CREATOR = new Parcelable.Creator<LiveTrackingParams>()
    {
        public LiveTrackingParams createFromParcel(Parcel parcel)
        {
            return new LiveTrackingParams(parcel);
        }

        public LiveTrackingParams[] newArray(int size)
        {
            return new LiveTrackingParams[size];
        }
    };
}
