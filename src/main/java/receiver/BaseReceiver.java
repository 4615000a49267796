package receiver;

public class BaseReceiver {
}
