/*
 * Runs the post-provisioning step without setting any layout. If ProvisioningHelper reports
 * failure, it closes at once. Otherwise it starts the launch intent the helper derives from the
 * incoming intent, or logs and shows a failure toast when there is none.
 */
package com.lannomex.android.bormdm.app;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import com.deskcenter.mobile.R;

public class ProvisioningSuccessActivity extends Activity {

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();

        ProvisioningHelper provisioningHelper = new ProvisioningHelper(this);
        boolean success = provisioningHelper.handlePostProvisioning(intent);
        if (!success) {
            finish ();
            return;
        }
        intent = provisioningHelper.getPostProvisioningLaunchIntent (getIntent());
        if (intent != null) {
            startActivity(intent);
        } else {
            Log.e("ProvisioningSuccess", "ProvisioningSuccessActivity.onCreate() invoked, but ownership not assigned");
            Toast.makeText(this, R.string.device_admin_receiver_failure,
                    Toast.LENGTH_LONG).show();
        }
        // Reached on both of the non-failure outcomes, so this screen never stays in the back
        // stack.
        finish();
    }
}
