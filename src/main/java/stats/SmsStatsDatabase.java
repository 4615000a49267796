package stats;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;

/** Messages sent from the device, per user, for the SMS-limit checks. */
public class SmsStatsDatabase extends SQLiteOpenHelper {

    private static final String DB_NAME = "sms_stats.db";
    private static final String TABLE = "sms_stats";

    public SmsStatsDatabase(Context context) {
        super(context, DB_NAME, null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE " + TABLE + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, user_name TEXT,"
                + " number TEXT, timestamp INTEGER NOT NULL)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        db.execSQL("DROP TABLE IF EXISTS " + TABLE);
        onCreate(db);
    }

    /** Records one sent message. */
    public void addSms(String userName, String number, long timestamp) {
        ContentValues values = new ContentValues();
        values.put("user_name", userName == null ? "" : userName);
        values.put("number", number);
        values.put("timestamp", timestamp);
        getWritableDatabase().insert(TABLE, null, values);
    }

    /** Messages of the user between start and end (inclusive, ms), counted per number. */
    public List<SmsStat> getSummaryBetween(long start, long end, String userName) {
        List<SmsStat> result = new ArrayList<>();
        Cursor c = getReadableDatabase().rawQuery("SELECT number, COUNT(*) FROM " + TABLE
                        + " WHERE timestamp >= ? AND timestamp <= ? AND user_name = ? GROUP BY number",
                new String[]{String.valueOf(start), String.valueOf(end), userName == null ? "" : userName});
        try {
            while (c.moveToNext()) {
                result.add(new SmsStat(c.getString(0), c.getInt(1)));
            }
        } finally {
            c.close();
        }
        return result;
    }
}
