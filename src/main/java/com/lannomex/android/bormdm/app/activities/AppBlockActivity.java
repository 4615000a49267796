/*
 * Full-screen notice that an application is blocked, showing its name from the "application"
 * extra. The OK button and the back key both launch the home screen and finish this activity.
 * onStop also finishes it, so the notice does not stay in the back stack once it is hidden.
 */
package com.lannomex.android.bormdm.app.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import app.customtheme.ThemedActivity;
import com.deskcenter.mobile.R;

public class AppBlockActivity extends ThemedActivity implements View.OnClickListener {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		androidx.appcompat.app.ActionBar actionBar = this.getSupportActionBar();
		if (actionBar != null) {
			actionBar.hide();
		}

		setContentView(R.layout.activity_app_block);

		Button appBlockOkButton = (Button) findViewById(R.id.appBlockOkButton);
		appBlockOkButton.setOnClickListener(this);

		Bundle extras = getIntent().getExtras();
		String applicationName = extras.getString("application");

		TextView applicationNameTextView = (TextView) findViewById(R.id.applicationNameTextView);
		applicationNameTextView.setText(applicationName);

	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)  {
		// super is not called for the back key, so the default back handling never runs; the user
		// always goes to the home screen instead.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			sendToHome();
			finish();
			return false;
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * NEW_TASK lets the home intent start in its own task, and CLEAR_TOP drops activities above an
	 * existing home instance.
	 */
	private void sendToHome(){
		Intent homeIntent = new Intent(Intent.ACTION_MAIN);
		homeIntent.addCategory( Intent.CATEGORY_HOME );
		homeIntent.addFlags( Intent.FLAG_ACTIVITY_NEW_TASK |
				Intent.FLAG_ACTIVITY_CLEAR_TOP );
		startActivity( homeIntent );
	}

	@Override
	public void onClick(View v) {
		sendToHome();
		finish();
	}

	@Override
	protected void onStop() {
		// Because it finishes on stop, switching to another app also closes the notice.
		finish();
		super.onStop();
	}
}
