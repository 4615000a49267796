package app.devicestate;

public class DeviceProperty {
}
