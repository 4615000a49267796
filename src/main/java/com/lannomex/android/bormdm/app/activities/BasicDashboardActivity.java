/*
 * Dashboard screen with one-tap actions: emergency and plain location reports, quick messages, the
 * messaging app, camera photos, an ambush-mode toggle and a connection health check. onCreate
 * binds each button to this activity's onClick, which dispatches by comparing the clicked view and
 * then disables that view for two seconds. A location report uses one random UUID for three steps:
 * an instant send on a background thread, a session log entry and, when the last fix is stale, a
 * fresh location request. onResume asks the static navigator whether the dashboard may be shown;
 * if not, it opens enrollment and finishes. It then runs a health check whose result recolours the
 * bottom status bar.
 */
package com.lannomex.android.bormdm.app.activities;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.location.Location;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.lannomex.android.bormdm.app.AppLogger;
import com.lannomex.android.bormdm.app.AndroidHelper;
import com.lannomex.android.bormdm.app.DeviceManagerFactory;
import com.lannomex.android.bormdm.app.PrefManager;
import com.lannomex.android.bormdm.app.Util;
import com.lannomex.android.bormdm.app.brisaro.BrisaRoHelper;
import com.lannomex.android.bormdm.app.brisaro.BrisaRoLocationItem;
import com.lannomex.android.bormdm.app.brisaro.InstantLocationClient;
import com.lannomex.android.bormdm.app.brisaro.InstantLocationRequest;
import app.customtheme.ThemedActivity;
import app.devicestate.DeviceStateReporter;
import app.network.ConnectionHealthChecker;
import app.network.ConnectionStatus;
import enrollment.ActivityNavigator;
import com.deskcenter.mobile.R;

import java.io.File;
import java.net.URI;
import java.util.Date;
import java.util.UUID;

public class BasicDashboardActivity extends ThemedActivity implements View.OnClickListener, ConnectionHealthChecker.HealthCallback {

	/**
	 * Set in onStart and cleared in onStop and onDestroy, so it is non-null only while the
	 * activity is started.
	 */
	public static BasicDashboardActivity instance = null;
	private Button quickMessageButton;
	private Button emergencyButton;
	private Button locationButton;
	private Button photoButton;

	private ToggleButton ambushModeButton;
	private Button messagingButton;
	private Button connectionCheckButton;
	private LinearLayout connectionCheckerLayout;
	private TextView usernameTextView;
	private PrefManager userPrefs;
	private AndroidHelper deviceController;
	private DeviceStateReporter mdmSession;
	private ConnectionHealthChecker connectionChecker;
	private PackageManager packageManager;
	/**
	 * Static; created on resume and cleared at destroy, so it keeps only the current activity and
	 * prefs.
	 */
	private static ActivityNavigator statusChecker;
	private InstantLocationClient brisaRoSender;
	private BrisaRoHelper brisaRoHelper;

	/**
	 * Does nothing while usernameTextView is still null, and builds the prefs if they are absent,
	 * so it can run from initConnectionViews or from onHealthResult.
	 */
	private void updateUsername(){
		if(usernameTextView != null){
			if (userPrefs == null) {
				userPrefs = new PrefManager(BasicDashboardActivity.this);
			}
			usernameTextView.setText(userPrefs.getUserName());
		}
	}

	/**
	 * setFlags replaces any flags the intent already carries with FLAG_ACTIVITY_NEW_TASK alone.
	 */
	private void startWithNewTask(Intent intent) {
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(intent);
	}

	/**
	 * Returns null when the package has no launch intent, after opening its install page and
	 * showing a toast; callers must check for null before starting it.
	 */
	private Intent createMessagingIntent() {
		String messagingPackage = "com.deskcenter.mobile.messaging";
		PackageManager packageManager = getPackageManagerLazy();
		Intent intent = packageManager.getLaunchIntentForPackage(messagingPackage);
		if (intent == null) {
			requestMessagingInstall(messagingPackage);
			Toast.makeText(BasicDashboardActivity.this, R.string.messaging_not_installed, Toast.LENGTH_LONG).show();
		}
		return intent;
	}

	private void initConnectionViews(){
		connectionCheckerLayout = (LinearLayout) findViewById(R.id.basicConnectionCheckerLayout);
		connectionCheckerLayout.setOnClickListener(this);
		connectionCheckButton = (Button) findViewById(R.id.basicConnectionCheckButton);
		connectionCheckButton.setOnClickListener(this);
		usernameTextView = (TextView) findViewById(R.id.basicDashboardBottomUsernameTextview);
		updateUsername();
	}

	/**
	 * Reads all six button fields, so it must run after the findViewById calls in onCreate.
	 */
	private void applyTypeface(){
		Typeface face = Typeface.createFromAsset(getAssets(), "fonts/dosis-bold.otf");
		quickMessageButton.setTypeface(face);
		emergencyButton.setTypeface(face);
		messagingButton.setTypeface(face);
		locationButton.setTypeface(face);
		photoButton.setTypeface(face);
		ambushModeButton.setTypeface(face);
	}

	/**
	 * Prefixes the reporter's version name with "v"; for example, version name X is shown as vX.
	 */
	private void showVersion(){
		DeviceStateReporter reporter = new DeviceStateReporter(this);
		String version = reporter.getAppVersionName();
		TextView versionNumberTextView = findViewById(R.id.basicVersionNumberTextView);
		versionNumberTextView.setText("v" + version);
	}

	/**
	 * Caches the PackageManager in the field on first use; createMessagingIntent reads it into a
	 * local of the same name.
	 */
	private PackageManager getPackageManagerLazy() {
		if (packageManager == null) {
			packageManager = getPackageManager();
		}
		return packageManager;
	}

	/**
	 * The at label ("Emergency" or "Location" from onClick) is carried into the request, the log
	 * entry and any follow-up request.
	 */
	private void sendLocation(final String at) {
		// One UUID ties together the instant send, the session log entry and any follow-up
		// location request.
		final String uuid = UUID.randomUUID().toString();
		final Location location = deviceController.getLastKnownLocation();
		// Freshness is decided before sending, with 30000L as the limit; a fix that is not fresh
		// triggers the extra request below.
		boolean isLocationFresh = Util.isLocationFresh(location, 30000L);
		BrisaRoLocationItem locationItem = brisaRoHelper.createLocationItem(location);

		final InstantLocationRequest request = new InstantLocationRequest(uuid,
				locationItem, at);

		// The send runs off the main thread. Only a successful send posts its toast back through
		// runOnUiThread; a failed send shows nothing.
		new Thread(new Runnable() {
			@Override
			public void run() {
				boolean sent = brisaRoSender.sendInstantLocation(request, true);
				if(sent){
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							Toast.makeText(BasicDashboardActivity.this, getString(R.string.location_sent_message), Toast.LENGTH_LONG).show();
						}
					});
				}
			}
		}).start();

		// Logged right away on the calling thread, without waiting for the outcome of the send.
		mdmSession.logLocationWithUuid(uuid, location, at);

		// A stale fix is still sent first; requestLocation, using the same UUID, then asks for a
		// newer one.
		if (!isLocationFresh) {
			Toast.makeText(BasicDashboardActivity.this, getString(R.string.location_requesting_message), Toast.LENGTH_LONG).show();
			brisaRoHelper.requestLocation(uuid, at);
		}
	}

	/**
	 * Hands the photo to receivers of the SEND_MESSAGE action as a quick-photo message to "admin",
	 * using the file name as content and attaching its path. A null file is logged and dropped.
	 */
	private void sendPhoto(File photoFile){
		if(photoFile == null){
			AppLogger.error("BasicDashboardActivity", "file not exist");
			return;
		}
		Uri filePath = Uri.fromFile(photoFile);
		Intent intent = new Intent("com.lannomex.android.action.SEND_MESSAGE");
		intent.putExtra("receiver", "admin");
		intent.putExtra("fromBrisaRo", true);
		intent.putExtra("quickPhoto", true);
		intent.putExtra("date_sent", (new Date()).getTime());
		intent.putExtra("content", photoFile.getName());
		intent.putExtra("attachment_path", filePath.getPath());
		intent.putExtra("encrypted", false);
		// The permission argument limits delivery to receivers that hold that permission.
		sendBroadcast(intent, "com.lannomex.android.bormdm.BROADCASTER");
	}

	/**
	 * When the user started the check, code 1 from ConnectionStatus.getStatus() opens Wi-Fi
	 * settings and code 4 opens date settings. Automatic checks skip this and only recolour the
	 * bar.
	 */
	@Override
	public void onHealthResult(ConnectionStatus status, boolean startedByUser) {
		if (startedByUser) {
			int errorCode = ConnectionStatus.getStatus();
			if (errorCode == 1) {
				startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
			} else if (errorCode == 4) {
				Intent intent = new Intent(Settings.ACTION_DATE_SETTINGS);
				startActivity(intent);
			}
		}
		// Below API 23 the getColor(int) overload without a theme is used; from API 23 on, the
		// overload taking a Theme is used, here with null.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
			connectionCheckerLayout.setBackgroundColor(getResources().getColor(status.getColor()));
			connectionCheckButton.setTextColor(getResources().getColor(status.getTextColor()));
			usernameTextView.setTextColor(getResources().getColor(status.getTextColor()));
		} else {
			connectionCheckerLayout.setBackgroundColor(getResources().getColor(status.getColor(), null));
			connectionCheckButton.setTextColor(getResources().getColor(status.getTextColor(), null));
			usernameTextView.setTextColor(getResources().getColor(status.getTextColor()));
		}
		connectionCheckButton.setText(status.getText());
		updateUsername();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		// Only request code 1337 together with RESULT_OK is handled; a null intent or data URI is
		// logged as no photo taken.
		if ((requestCode == 1337) && (resultCode == RESULT_OK)) {
			Uri photoUri = intent != null ? intent.getData() : null;
			if (photoUri != null) {
				// new File(URI) accepts only absolute file: URIs and throws
				// IllegalArgumentException for other schemes.
				File file = new File(URI.create(photoUri.toString()));
				sendPhoto(file);
				// The toast and the size log come after sendPhoto, which only broadcasts, so they
				// do not confirm delivery.
				Toast.makeText(BasicDashboardActivity.this, getString(R.string.basic_mdm_photo_sending), Toast.LENGTH_LONG).show();
				AppLogger.info("BasicDashboardActivity", "photo path: " + file.getAbsolutePath() + " size: " + file.length());
			} else {
				AppLogger.error("BasicDashboardActivity", "Photo not taken");
			}
		}
	}

	@Override
	public void onClick(final View clickedView) {
		// Views that match no branch still get the two-second disable at the end.
		if (clickedView.equals(messagingButton)) {
			Intent intent = createMessagingIntent();
			if (intent != null) {
				startWithNewTask(intent);
			}
		} else if (clickedView.equals(emergencyButton)) {
			sendLocation("Emergency");
		} else if (clickedView.equals(quickMessageButton)) {
			startWithNewTask(new Intent(BasicDashboardActivity.this, BasicQuickMessageActivity.class));
		} else if (clickedView.equals(locationButton)) {
			sendLocation("Location");
		} else if (clickedView.equals(photoButton)) {
			brisaRoHelper.openCamera(this);
		} else if(clickedView.equals(ambushModeButton)){
			// The toggle has already flipped when onClick runs, so isChecked is the new state
			// passed to setAmbushMode.
			if(ambushModeButton.isChecked()){
				brisaRoHelper.setAmbushMode(true);
			}else{
				brisaRoHelper.setAmbushMode(false);
			}
		}else if (clickedView.equals(connectionCheckerLayout) || clickedView.equals(connectionCheckButton)) {
			Toast.makeText(BasicDashboardActivity.this, R.string.connection_checking_message, Toast.LENGTH_LONG).show();
			// true marks the check as user-started, which lets onHealthResult open a settings
			// screen.
			startConnectionCheck(true);
		}
		// Disabling for 2000 ms after each click stops double taps; for example, a quick double
		// press sends only one emergency report.
		clickedView.setEnabled(false);
		clickedView.postDelayed(new Runnable() {
			public void run() {
				clickedView.setEnabled(true);
			}
		}, 2000L);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The views must be bound before initConnectionViews, applyTypeface and showVersion run,
		// because those methods read the fields set here.
		setContentView(R.layout.activity_basic_dashboard);

		quickMessageButton = (Button) findViewById(R.id.basicQuickMessageButton);
		quickMessageButton.setOnClickListener(this);
		emergencyButton = (Button) findViewById(R.id.basicEmergencyCaseButton);
		emergencyButton.setOnClickListener(this);
		messagingButton = (Button) findViewById(R.id.basicMessagingButton);
		messagingButton.setOnClickListener(this);
		locationButton = (Button) findViewById(R.id.basicLocationButton);
		locationButton.setOnClickListener(this);
		photoButton = (Button) findViewById(R.id.basicPhotoButton);
		photoButton.setOnClickListener(this);
		ambushModeButton = (ToggleButton) findViewById(R.id.basicAmbushModeButton);
		ambushModeButton.setOnClickListener(this);

		userPrefs = new PrefManager(BasicDashboardActivity.this);
		deviceController = new AndroidHelper(BasicDashboardActivity.this);
		mdmSession = DeviceManagerFactory.getInstance().createAppManager((this));
		brisaRoSender = new InstantLocationClient(BasicDashboardActivity.this);
		brisaRoHelper = new BrisaRoHelper(BasicDashboardActivity.this);
		// Created eagerly here; startConnectionCheck recreates it only if the field is null.
		connectionChecker = new ConnectionHealthChecker(getApplicationContext(), this);

		// The toggle starts from the helper's stored ambush state.
		if(brisaRoHelper.isAmbushModeEnabled()){
			ambushModeButton.setChecked(true);
		}else{
			ambushModeButton.setChecked(false);
		}

		initConnectionViews();
		applyTypeface();
		showVersion();
	}

	@Override
	protected void onDestroy(){
		super.onDestroy();
		// Clears both statics so neither keeps a reference to this activity after it is gone.
		BasicDashboardActivity.instance = null;
		statusChecker = null;
	}
	@Override
	protected void onResume() {
		super.onResume();
		// The navigator is reused across resumes until onDestroy clears it.
		if (statusChecker == null) {
			statusChecker = new ActivityNavigator(BasicDashboardActivity.this, userPrefs);
		}
		// When shouldLockDevice returns false, enrollment is opened and this activity finishes
		// after a 250L pause.
		if (!statusChecker.shouldLockDevice()) {
			AppLogger.warn("BasicDashboardActivity", "Cannot open dashboard activity, go back to enrollment activity.");
			statusChecker.openEnrollment();
			Util.sleepSafely(250L);
			finish();
		}
		// Runs as an automatic check (false), so onHealthResult only recolours the bar and never
		// opens settings.
		startConnectionCheck(false);
	}

	@Override
	protected void onStart(){
		super.onStart();
		BasicDashboardActivity.instance = this;
	}
	@Override
	protected void onStop(){
		super.onStop();
		BasicDashboardActivity.instance = null;
	}
	/**
	 * Public, and it recreates the checker when the field is null before running the check.
	 */
	public void startConnectionCheck(boolean isManual) {
		if (connectionChecker == null) {
			connectionChecker = new ConnectionHealthChecker(getApplicationContext(), this);
		}
		connectionChecker.runHealthCheck(isManual);
	}

	public void requestMessagingInstall(String packageName) {
		deviceController.openAppPage(packageName);
	}
}
