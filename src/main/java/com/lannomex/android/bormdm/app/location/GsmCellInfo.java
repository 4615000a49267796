package com.lannomex.android.bormdm.app.location;

import android.util.Log;

import com.google.gson.Gson;

/**
 * GSM cell identity. Equality covers all five fields, and a null neighbors value equals only
 * another null.
 */
public class GsmCellInfo
{
    private static final String TAG = "GsmCellInfo";
    private final int cid;
    private final int mcc;
    private final int mnc;
    private final int lac;
    private final String neighbors;

    public GsmCellInfo(int cid, int mcc, int mnc, int lac, String neighbors)
    {
        this.cid = cid;
        this.mcc = mcc;
        this.mnc = mnc;
        this.lac = lac;
        this.neighbors = neighbors;
    }

    public boolean equals(Object o)
    {
        if (this == o) {
            return true;
        }
        if ((o == null) || (getClass() != o.getClass())) {
            return false;
        }
        GsmCellInfo other = (GsmCellInfo)o;
        if (this.cid != other.cid) {
            return false;
        }
        if (this.mcc != other.mcc) {
            return false;
        }
        if (this.mnc != other.mnc) {
            return false;
        }
        if (this.lac != other.lac) {
            return false;
        }
        return this.neighbors != null ? this.neighbors.equals(other.neighbors) : other.neighbors == null;
    }

    /**
     * Uses the same fields as equals, with null neighbors counted as 0, so equal cells always hash
     * alike.
     */
    public int hashCode()
    {
        int result = this.cid;
        result = 31 * result + this.mcc;
        result = 31 * result + this.mnc;
        result = 31 * result + this.lac;
        result = 31 * result + (this.neighbors != null ? this.neighbors.hashCode() : 0);
        return result;
    }

    public String toString()
    {
        try
        {
            // If Gson fails, the fields are logged and the method returns the literal "{}".
            return new Gson().toJson(this);
        }
        catch (Exception e)
        {
            Log.e("GsmCellInfo", "toString error " + "GsmCellInfo{" + "cid=" + this.cid + ", mcc=" + this.mcc + ", mnc=" + this.mnc + ", lac=" + this.lac + ", neighbors='" + this.neighbors + '\'' + '}');
        }
        return "{}";
    }
}
