// The app's start (BorSecureApp) applies the stored policies on a thread of its own; tests of what
// those policies also set (networks, certificates, APNs) wait for that pass to end first.
package shadows;

import com.lannomex.android.bormdm.app.BorSecureApp;

import java.util.Map;

public class AppStart {
    public static void awaitPolicyPass() throws InterruptedException {
        for (Map.Entry<Thread, StackTraceElement[]> thread : Thread.getAllStackTraces().entrySet()) {
            for (StackTraceElement frame : thread.getValue()) {
                if (frame.getClassName().startsWith(BorSecureApp.class.getName() + "$")) {
                    thread.getKey().join(60000);
                    break;
                }
            }
        }
    }
}
