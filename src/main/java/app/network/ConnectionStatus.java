package app.network;

import com.deskcenter.mobile.R;

import java.util.Calendar;
import java.util.Date;

/**
 * ConnectionStatus represents the current status of the network connection
 * and associated UI display attributes such as text and colors.
 */
public class ConnectionStatus {

    /**
     * Last computed code shared across all instances: 1 lost, 2 available, 3 server lost, 4 wrong
     * date, and -1 before any instance exists.
     */
    private static int currentStatus = -1;

    private final boolean connected;
    private final boolean serverReachable;
    private final Date ntpTime;

    private int statusText;
    private int statusColor;
    private int textColor;

    /**
     * Constructs a new ConnectionStatus instance and computes display properties.
     *
     * @param isConnected   Whether the management server is reachable.
     * @param serverOnline  Whether any internet endpoint is reachable.
     * @param ntpTime       The current time synchronized from NTP, or null.
     */
    public ConnectionStatus(boolean isConnected, boolean serverOnline, Date ntpTime) {
        this.connected = isConnected;
        this.serverReachable = serverOnline;
        this.ntpTime = ntpTime;
        computeStatus();
    } //end constructor

    /**
     * Checks if the NTP time and system time are within 24 hours of each other.
     *
     * @return True if the system time is valid, false otherwise.
     */
    private boolean isTimeValid() {
        // Without an NTP time, the clock is assumed valid.
        if (ntpTime == null) return true;

        Date now = Calendar.getInstance().getTime();
        long oneDay = 24 * 60 * 60 * 1000L;

        // The result is invalid when the two times differ by 24 hours or more in either direction.
        // Exactly 24 hours counts as invalid.
        return !(ntpTime.getTime() - now.getTime() >= oneDay ||
                now.getTime() - ntpTime.getTime() >= oneDay);
    } //end isTimeValid()

    /**
     * Computes the display attributes based on the current connection state.
     */
    private void computeStatus() {
        // A wrong date takes priority over connection state, then the server, then general
        // internet access.
        if (!isTimeValid()) {
            statusColor = R.color.date_wrong_yellow;
            statusText = R.string.date_wrong;
            textColor = R.color.black;
            // Each constructor call overwrites the shared status code, so the newest instance
            // wins.
            currentStatus = 4;
        } else if (connected) {
            statusColor = R.color.connection_green;
            statusText = R.string.connection_available;
            textColor = R.color.white;
            currentStatus = 2;
        } else if (serverReachable) {
            statusColor = R.color.connection_orange;
            statusText = R.string.connection_to_server_lost;
            textColor = R.color.white;
            currentStatus = 3;
        } else {
            statusColor = R.color.connection_red;
            statusText = R.string.connection_lost;
            textColor = R.color.white;
            currentStatus = 1;
        } //end if-else
    } //end computeStatus()

    /**
     * @return The color resource ID indicating a working connection.
     */
    public static int getConnectedColor() {
        return R.color.connection_green;
    } //end getConnectedColor()

    /**
     * @return The string resource ID for "connection available".
     */
    public static int getConnectedText() {
        return R.string.connection_available;
    } //end getConnectedText()

    /**
     * @return The color resource ID for white text (used for stable connection).
     */
    public static int getWhiteColor() {
        return R.color.white;
    } //end getWhiteColor()

    /**
     * @return The current connection status code.
     */
    public static int getStatus() {
        return currentStatus;
    } //end getStatus()

    /**
     * @return The color resource ID representing the current connection state.
     */
    public int getColor() {
        return statusColor;
    } //end getColor()

    /**
     * @return The string resource ID for the current connection status message.
     */
    public int getText() {
        return statusText;
    } //end getText()

    /**
     * @return The color resource ID for text display based on the connection state.
     */
    public int getTextColor() {
        return textColor;
    } //end getTextColor()

} //end class ConnectionStatus
