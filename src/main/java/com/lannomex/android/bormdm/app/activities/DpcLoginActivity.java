package com.lannomex.android.bormdm.app.activities;

import android.app.Activity;
import android.app.admin.DevicePolicyManager;
import android.content.Intent;
import android.os.Bundle;
import android.os.PersistableBundle;
import android.view.View;
import android.widget.Button;

import com.deskcenter.mobile.R;

/**
 * Started by the setup wizard with ACTION_GET_PROVISIONING_MODE: the user chooses whether the
 * device becomes fully managed (device owner) or gets a work profile, and the choice goes back
 * to the setup wizard together with the admin extras it was given.
 */
public class DpcLoginActivity extends Activity implements View.OnClickListener {

    private Button fullyManagedButton;
    private Button workProfileButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dpc_login);
        fullyManagedButton = findViewById(R.id.dpcLoginFullyManagedButton);
        workProfileButton = findViewById(R.id.dpcLoginWorkProfileButton);
        fullyManagedButton.setOnClickListener(this);
        workProfileButton.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        int mode = view == fullyManagedButton
                ? DevicePolicyManager.PROVISIONING_MODE_FULLY_MANAGED_DEVICE
                : DevicePolicyManager.PROVISIONING_MODE_MANAGED_PROFILE;
        Intent result = new Intent();
        result.putExtra(DevicePolicyManager.EXTRA_PROVISIONING_MODE, mode);
        PersistableBundle adminExtras = getIntent().getParcelableExtra(
                DevicePolicyManager.EXTRA_PROVISIONING_ADMIN_EXTRAS_BUNDLE);
        if (adminExtras != null) {
            result.putExtra(DevicePolicyManager.EXTRA_PROVISIONING_ADMIN_EXTRAS_BUNDLE, adminExtras);
        }
        setResult(RESULT_OK, result);
        finish();
    }

    @Override
    public void onBackPressed() {
        setResult(RESULT_CANCELED);
        super.onBackPressed();
    }
}
