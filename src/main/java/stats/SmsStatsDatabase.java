package stats;

import android.content.Context;
import android.database.Cursor;
import android.provider.Telephony;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Messages sent from the device, read from its SMS store, for the SMS-limit checks. */
public class SmsStatsDatabase {

    private final Context context;

    public SmsStatsDatabase(Context context) {
        this.context = context;
    }

    /**
     * Messages sent between start and end (inclusive, ms), counted per number. The SMS store keeps
     * no user names, so every message on the device counts and userName is not used.
     */
    public List<SmsStat> getSummaryBetween(long start, long end, String userName) {
        Map<String, Integer> counts = new LinkedHashMap<>();
        Cursor c = context.getContentResolver().query(Telephony.Sms.CONTENT_URI,
                new String[]{Telephony.Sms.ADDRESS},
                Telephony.Sms.TYPE + " = ? AND " + Telephony.Sms.DATE + " >= ? AND " + Telephony.Sms.DATE + " <= ?",
                new String[]{String.valueOf(Telephony.Sms.MESSAGE_TYPE_SENT), String.valueOf(start), String.valueOf(end)}, null);
        if (c != null) {
            try {
                while (c.moveToNext()) {
                    counts.merge(c.getString(0), 1, Integer::sum);
                }
            } finally {
                c.close();
            }
        }
        List<SmsStat> result = new ArrayList<>();
        for (Map.Entry<String, Integer> entry : counts.entrySet()) {
            result.add(new SmsStat(entry.getKey(), entry.getValue()));
        }
        return result;
    }
}
