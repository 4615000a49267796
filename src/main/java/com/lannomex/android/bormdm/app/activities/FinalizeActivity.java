package com.lannomex.android.bormdm.app.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.lannomex.android.bormdm.app.ProvisioningHelper;
import com.deskcenter.mobile.R;

/**
 * Started by the setup wizard with ACTION_ADMIN_POLICY_COMPLIANCE at the end of provisioning: runs
 * the post-provisioning steps once, and the finish button hands back to the setup wizard and
 * opens the screen provisioning leads to (the enrollment screen, or the work profile's last step).
 */
public class FinalizeActivity extends Activity {

    private ProvisioningHelper provisioningHelper;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        provisioningHelper = new ProvisioningHelper(this);
        if (savedInstanceState == null) {
            provisioningHelper.handlePostProvisioning(getIntent());
        }
        setContentView(R.layout.activity_finalize);
        Button finishButton = findViewById(R.id.finalizeFinishButton);
        finishButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent next = provisioningHelper.getPostProvisioningLaunchIntent(getIntent());
                setResult(RESULT_OK);
                if (next != null) {
                    startActivity(next);
                }
                finish();
            }
        });
    }
}
