/*
 * Wraps an Object array as a Parcelable so it can cross Binder as a single value. writeToParcel
 * writes the array length and then the array, and the Parcel constructor used by CREATOR reads
 * them back in that order. values must be non-null before writing, and every element must be a
 * type Parcel.writeArray accepts.
 */
package com.lannomex.android.bormdm.app;

import android.os.Parcel;
import android.os.Parcelable;

public class MethodParameter implements Parcelable {
    public static final Parcelable.Creator<MethodParameter> CREATOR = new Parcelable.Creator<MethodParameter>() {

        @Override // android.os.Parcelable.Creator
        public MethodParameter createFromParcel(Parcel in) {
            return new MethodParameter(in);
        }

        @Override // android.os.Parcelable.Creator
        public MethodParameter[] newArray(int size) {
            return new MethodParameter[size];
        }
    };
    private Object[] values;

    public int describeContents() {
        return 0;
    }

    public MethodParameter() {
    }

    private MethodParameter(Parcel in) {
        readFromParcel(in);
    }

    public Object[] getValues() {
        return this.values;
    }

    public void setValues(Object[] values) {
        this.values = values;
    }

    /**
     * The length int is read first so the read position lines up with the array that writeToParcel
     * writes after it; readArray then supplies the array.
     */
    public void readFromParcel(Parcel in) {
        this.values = new Object[in.readInt()];
        this.values = in.readArray(null);
    }

    /**
     * Throws NullPointerException if values was never set.
     */
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.values.length);
        dest.writeArray(this.values);
    }
}
