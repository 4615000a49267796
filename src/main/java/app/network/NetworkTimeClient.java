package app.network;

import android.os.SystemClock;

import java.util.Calendar;
import java.util.Date;

/**
 * NetworkTimeClient provides access to time services to ensure
 * accurate timestamping even if the device's local clock is incorrect.
 */
public class NetworkTimeClient {

    /**
     * Retrieves the current UTC time from an NTP server.
     *
     * @return NTP time in milliseconds, or -1L if the request fails.
     */
    public long getNtpTimeMillis() {
        // Same calculation as the health task: the synced value plus the time elapsed since the
        // sync.
        NtpClient ntpClient = new NtpClient();
        String ntpUrl = "pool.ntp.org"; // Public NTP server.
        int timeoutMs = 30000;          // 30 seconds timeout.

        if (ntpClient.requestTime(ntpUrl, timeoutMs)) {
            long ntpNow = ntpClient.getOffset()
                    + SystemClock.elapsedRealtime()
                    - ntpClient.getLastSyncTime();
            return ntpNow;
        } //end if

        // -1 marks a failed request and isTimeValid treats it as valid.
        return -1L;
    } //end getNtpTimeMillis()

    /**
     * Compares the provided NTP time with the system's current time.
     *
     * @param ntpTimeMillis The NTP time in milliseconds.
     * @return True if the time difference is within ±24 hours, false otherwise.
     */
    public boolean isTimeValid(long ntpTimeMillis) {
        // Any value of -1 or less skips the comparison.
        if (ntpTimeMillis <= -1L) {
            return true; // Invalid NTP value; skip comparison.
        } //end if

        Date now = Calendar.getInstance().getTime();
        Date ntpTime = new Date(ntpTimeMillis);
        long oneDay = 24 * 60 * 60 * 1000L;

        // Strictly less than 24 hours in both directions, the same rule as in ConnectionStatus.
        return ntpTime.getTime() - now.getTime() < oneDay &&
                now.getTime() - ntpTime.getTime() < oneDay;
    } //end isTimeValid()

} //end class NetworkTimeClient
