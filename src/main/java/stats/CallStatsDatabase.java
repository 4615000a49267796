package stats;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;

/** Calls made on the device, per user, for the call-limit checks. */
public class CallStatsDatabase extends SQLiteOpenHelper {

    private static final String DB_NAME = "call_stats.db";
    private static final String TABLE = "call_stats";

    public CallStatsDatabase(Context context) {
        super(context, DB_NAME, null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE " + TABLE + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, user_name TEXT,"
                + " number TEXT, timestamp INTEGER NOT NULL, duration INTEGER NOT NULL)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        db.execSQL("DROP TABLE IF EXISTS " + TABLE);
        onCreate(db);
    }

    /** Records one call of the given length in seconds. */
    public void addCall(String userName, String number, long timestamp, long durationSeconds) {
        ContentValues values = new ContentValues();
        values.put("user_name", userName == null ? "" : userName);
        values.put("number", number);
        values.put("timestamp", timestamp);
        values.put("duration", durationSeconds);
        getWritableDatabase().insert(TABLE, null, values);
    }

    /** Calls of the user between start and end (inclusive, ms), summed per number. */
    public List<CallStat> getSummaryBetween(long start, long end, String userName) {
        List<CallStat> result = new ArrayList<>();
        Cursor c = getReadableDatabase().rawQuery("SELECT number, COUNT(*), SUM(duration) FROM " + TABLE
                        + " WHERE timestamp >= ? AND timestamp <= ? AND user_name = ? GROUP BY number",
                new String[]{String.valueOf(start), String.valueOf(end), userName == null ? "" : userName});
        try {
            while (c.moveToNext()) {
                result.add(new CallStat(c.getString(0), c.getInt(1), c.getLong(2)));
            }
        } finally {
            c.close();
        }
        return result;
    }
}
