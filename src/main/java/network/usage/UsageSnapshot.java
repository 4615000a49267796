package network.usage;

/** Bytes counted by the device over one period, mobile and Wi-Fi, sent and received. */
public class UsageSnapshot {

    private final long timestamp;
    private final long mobileSent;
    private final long mobileReceived;
    private final long wifiSent;
    private final long wifiReceived;

    public UsageSnapshot(long timestamp, long mobileSent, long mobileReceived, long wifiSent, long wifiReceived) {
        this.timestamp = timestamp;
        this.mobileSent = mobileSent;
        this.mobileReceived = mobileReceived;
        this.wifiSent = wifiSent;
        this.wifiReceived = wifiReceived;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public long getAltMobileSent() {
        return mobileSent;
    }

    public long getAltMobileReceived() {
        return mobileReceived;
    }

    public long getWifiSent() {
        return wifiSent;
    }

    public long getWifiReceived() {
        return wifiReceived;
    }
}
