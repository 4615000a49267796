package eventbus;

/**
 * The app's name for the event bus: every call goes to greenrobot's default bus, the one the rest
 * of the app (AdminTimestampStore, the activities' subscribers) posts to and registers on.
 */
public final class EventBus {
    private EventBus() {
    }

    public static org.greenrobot.eventbus.EventBus getDefault() {
        return org.greenrobot.eventbus.EventBus.getDefault();
    }
}
