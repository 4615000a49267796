package stats;

/** Calls to or from one number within a period: how many and how long in total (seconds). */
public class CallStat {

    private final String number;
    private final int count;
    private final long duration;

    public CallStat(String number, int count, long duration) {
        this.number = number;
        this.count = count;
        this.duration = duration;
    }

    public String getNumber() {
        return number;
    }

    public int getCount() {
        return count;
    }

    public long getDuration() {
        return duration;
    }
}
