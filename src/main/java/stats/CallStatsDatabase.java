package stats;

import android.content.Context;
import android.database.Cursor;
import android.provider.CallLog;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Calls made on the device, read from its call log, for the call-limit checks. */
public class CallStatsDatabase {

    private final Context context;

    public CallStatsDatabase(Context context) {
        this.context = context;
    }

    /**
     * Outgoing calls between start and end (inclusive, ms), summed per number. The call log keeps
     * no user names, so every call on the device counts and userName is not used.
     */
    public List<CallStat> getSummaryBetween(long start, long end, String userName) {
        Map<String, long[]> countAndDuration = new LinkedHashMap<>();
        Cursor c = context.getContentResolver().query(CallLog.Calls.CONTENT_URI,
                new String[]{CallLog.Calls.NUMBER, CallLog.Calls.DURATION},
                CallLog.Calls.TYPE + " = ? AND " + CallLog.Calls.DATE + " >= ? AND " + CallLog.Calls.DATE + " <= ?",
                new String[]{String.valueOf(CallLog.Calls.OUTGOING_TYPE), String.valueOf(start), String.valueOf(end)}, null);
        if (c != null) {
            try {
                while (c.moveToNext()) {
                    long[] sums = countAndDuration.computeIfAbsent(c.getString(0), number -> new long[2]);
                    sums[0]++;
                    sums[1] += c.getLong(1);
                }
            } finally {
                c.close();
            }
        }
        List<CallStat> result = new ArrayList<>();
        for (Map.Entry<String, long[]> entry : countAndDuration.entrySet()) {
            result.add(new CallStat(entry.getKey(), (int) entry.getValue()[0], entry.getValue()[1]));
        }
        return result;
    }
}
