package app.devicestate;

public class LogUploadTask {
}
