package messaging;

/**
 * Posts app events; like eventbus.EventBus it hands every call to greenrobot's default bus, so
 * there is one bus in the app.
 */
public final class EventDispatcher {
    private EventDispatcher() {
    }

    public static org.greenrobot.eventbus.EventBus getDefault() {
        return org.greenrobot.eventbus.EventBus.getDefault();
    }
}
