package base;

import android.app.Application;

import com.lannomex.android.bormdm.app.BorSecureApp;

import app.customtheme.ThemedActivity;

/**
 * Base of the agent's themed screens: the server's custom theme is applied (ThemedActivity), and
 * from its resume until it is destroyed the application knows it as its current activity, which push
 * handlers and the device manager look at.
 */
public class BaseActivity extends ThemedActivity {

    @Override
    protected void onResume() {
        super.onResume();
        Application application = getApplication();
        if (application instanceof BorSecureApp) {
            ((BorSecureApp) application).setCurrentActivity(this);
        }
    }

    @Override
    protected void onDestroy() {
        Application application = getApplication();
        if (application instanceof BorSecureApp
                && ((BorSecureApp) application).getCurrentActivity() == this) {
            ((BorSecureApp) application).setCurrentActivity(null);
        }
        super.onDestroy();
    }
}
