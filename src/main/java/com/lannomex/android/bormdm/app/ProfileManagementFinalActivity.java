/*
 * Shows the last screen of work-profile setup. On a fresh launch it asks ProvisioningIntentBuilder
 * to enable the profile, then shows a button that opens EnrollmentActivity and closes this screen.
 */
package com.lannomex.android.bormdm.app;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.lannomex.android.bormdm.app.activities.EnrollmentActivity;
import com.deskcenter.mobile.R;

public class ProfileManagementFinalActivity extends Activity {


    /**
     * Cast from the application context in onCreate, and used in onResume to record this activity
     * as the current one.
     */
    protected BorSecureApp app;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        final ProfileManagementFinalActivity activity = this;
        app = (BorSecureApp) this.getApplicationContext ();
        ProvisioningIntentBuilder builder = new ProvisioningIntentBuilder (activity);

        // savedInstanceState is null only on a fresh launch, so enableProfile is not repeated when
        // the activity is recreated, for example after a rotation.
        if (savedInstanceState == null) {
            builder.enableProfile ();
        }
        setContentView(R.layout.activity_profile_management_final);
        Button beginWorkSession
                = (Button) findViewById(R.id.beginWorkProfileSessionButton);
        beginWorkSession.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent i = new Intent (activity, EnrollmentActivity.class);
                i.addFlags (Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity (i);
                finish();
            }
        });
    }

    @Override
    protected void onResume(){
        super.onResume ();
        // Runs each time the screen returns to the foreground; app is always set by then, because
        // onCreate runs first.
        app.setCurrentActivity (this);
    }

}
