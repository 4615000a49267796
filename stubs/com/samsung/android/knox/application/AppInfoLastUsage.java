// Stand-in for the Samsung Knox SDK class com.samsung.android.knox.application.AppInfoLastUsage
// (a device SDK, not served): launch and usage figures of one app.
package com.samsung.android.knox.application;

import android.os.Parcel;
import android.os.Parcelable;

public class AppInfoLastUsage implements Parcelable {
    public String packageName;
    public long lastLaunchTime;
    public long lastAppUsage;
    public int launchCountPerMonth;

    public AppInfoLastUsage() {
    }

    protected AppInfoLastUsage(Parcel in) {
        packageName = in.readString();
        lastLaunchTime = in.readLong();
        lastAppUsage = in.readLong();
        launchCountPerMonth = in.readInt();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(packageName);
        out.writeLong(lastLaunchTime);
        out.writeLong(lastAppUsage);
        out.writeInt(launchCountPerMonth);
    }

    public static final Creator<AppInfoLastUsage> CREATOR = new Creator<AppInfoLastUsage>() {
        @Override
        public AppInfoLastUsage createFromParcel(Parcel in) {
            return new AppInfoLastUsage(in);
        }

        @Override
        public AppInfoLastUsage[] newArray(int size) {
            return new AppInfoLastUsage[size];
        }
    };
}
