package app.devicestate;

/**
 * One named value of the device state: a row of the device information screen and a key of the
 * status report sent to the server.
 */
public class DeviceProperty {
    private final String key;
    private final Object value;

    public DeviceProperty(String key, Object value) {
        this.key = key;
        this.value = value;
    }

    public String getKey() {
        return key;
    }

    public Object getValue() {
        return value;
    }

    @Override
    public String toString() {
        return key + "=" + value;
    }
}
