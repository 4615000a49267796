package network.usage;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;

/** Data usage snapshots per user, for the data-limit checks and the usage calendar. */
public class NetworkUsageDatabase extends SQLiteOpenHelper {

    private static final String DB_NAME = "network_usage.db";
    private static final String TABLE = "usage_snapshots";

    public NetworkUsageDatabase(Context context) {
        super(context, DB_NAME, null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE " + TABLE + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, user_name TEXT,"
                + " timestamp INTEGER NOT NULL, mobile_sent INTEGER, mobile_received INTEGER,"
                + " wifi_sent INTEGER, wifi_received INTEGER)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        db.execSQL("DROP TABLE IF EXISTS " + TABLE);
        onCreate(db);
    }

    /** Stores the bytes counted since the previous snapshot. */
    public void saveSnapshot(String userName, UsageSnapshot snapshot) {
        ContentValues values = new ContentValues();
        values.put("user_name", userName == null ? "" : userName);
        values.put("timestamp", snapshot.getTimestamp());
        values.put("mobile_sent", snapshot.getAltMobileSent());
        values.put("mobile_received", snapshot.getAltMobileReceived());
        values.put("wifi_sent", snapshot.getWifiSent());
        values.put("wifi_received", snapshot.getWifiReceived());
        getWritableDatabase().insert(TABLE, null, values);
    }

    /** Snapshots of the user taken between start and end (inclusive, ms), oldest first. */
    public List<UsageSnapshot> getSummaryBetween(long start, long end, String userName) {
        List<UsageSnapshot> result = new ArrayList<>();
        Cursor c = getReadableDatabase().rawQuery("SELECT timestamp, mobile_sent, mobile_received, wifi_sent,"
                        + " wifi_received FROM " + TABLE + " WHERE timestamp >= ? AND timestamp <= ? AND user_name = ?"
                        + " ORDER BY timestamp",
                new String[]{String.valueOf(start), String.valueOf(end), userName == null ? "" : userName});
        try {
            while (c.moveToNext()) {
                result.add(new UsageSnapshot(c.getLong(0), c.getLong(1), c.getLong(2), c.getLong(3), c.getLong(4)));
            }
        } finally {
            c.close();
        }
        return result;
    }

    /** Time of the user's latest snapshot, or 0 when there is none. */
    public long getLastSavedDate(String userName) {
        Cursor c = getReadableDatabase().rawQuery("SELECT MAX(timestamp) FROM " + TABLE + " WHERE user_name = ?",
                new String[]{userName == null ? "" : userName});
        try {
            return c.moveToFirst() && !c.isNull(0) ? c.getLong(0) : 0L;
        } finally {
            c.close();
        }
    }
}
