package wakeful;

public class WakefulReceiver {
}
