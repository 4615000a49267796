package stats;

/** Messages sent to one number within a period. */
public class SmsStat {

    private final String number;
    private final int count;

    public SmsStat(String number, int count) {
        this.number = number;
        this.count = count;
    }

    public String getNumber() {
        return number;
    }

    public int getCount() {
        return count;
    }
}
