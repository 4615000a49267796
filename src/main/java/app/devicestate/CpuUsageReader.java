package app.devicestate;

public class CpuUsageReader {
}
