package testing;

import com.lannomex.android.bormdm.app.QueueDatabase;
import com.lannomex.android.bormdm.app.Util;
import com.lannomex.android.bormdm.app.policy.violation.ViolationAlarmClient;

import java.lang.reflect.Field;
import java.util.Map;

import app.push.PushResultClient;

/**
 * The agent keeps some objects for the life of its process (result clients, open queue databases,
 * the device policy manager). On a device that is one application; Robolectric makes a new one for
 * each test, so tests forget them first, once the app's own start has applied its policies.
 */
public final class ProcessCaches {

    private ProcessCaches() {
    }

    public static void reset() throws Exception {
        shadows.AppStart.awaitPolicyPass();
        for (Field map : new Field[] {PushResultClient.class.getDeclaredField("instances"),
                ViolationAlarmClient.class.getDeclaredField("instances"),
                QueueDatabase.class.getDeclaredField("databases")}) {
            map.setAccessible(true);
            ((Map<?, ?>) map.get(null)).clear();
        }
        for (String name : new String[] {"devicePolicyManager", "parentDevicePolicyManager"}) {
            Field field = Util.class.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, null);
        }
    }
}
