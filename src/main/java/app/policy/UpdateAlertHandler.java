/*
 * Decides when to prompt the user to update the app, and shows that prompt. PrefManager holds a
 * minimum version code, a period in minutes, a target URL and an alert type. tryDispatch fires
 * only when the period has elapsed since the last stamped check and the reported app version is
 * below the stored minimum. Type 10 posts a notification and type 20 starts a dialog activity;
 * both open the URL, or the store details page for this package when the URL is empty. showAlert
 * builds an in-place dialog and keeps it so isAlertShown can query it.
 */
package app.policy;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import com.lannomex.android.bormdm.app.DeviceManagerFactory;
import com.lannomex.android.bormdm.app.NotificationHelper;
import com.lannomex.android.bormdm.app.PrefManager;
import com.lannomex.android.bormdm.app.activities.DummyAlertDialogActivity;
import com.deskcenter.mobile.R;

import app.devicestate.DeviceStateReporter;

import java.util.Date;

public class UpdateAlertHandler {
	
	protected final Context context;
	protected final PrefManager settings;
	protected final AppManager policy;
	protected final DeviceStateReporter counter;
	private AlertDialog alert;
	
	public UpdateAlertHandler (Context context) {
		this.context = context;
		this.settings = new PrefManager(context);
		this.policy = DeviceManagerFactory.getInstance().createPolicyManager(context);
		this.counter = DeviceManagerFactory.getInstance().createAppManager(context);
	}

	private Intent buildIntent(String url) {
		Intent intent;
		if("".equals(url)) {
			String packageName = context.getPackageName();
			intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName));
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		else {
			intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		return intent;
	}
	
	/**
	 * A zero stamp means no check has run yet, so it records now and waits a full period before
	 * the first alert. Otherwise the period is converted to milliseconds with long arithmetic.
	 * With a 60-minute period, a stamp of 1,000,000 and now at 4,700,000, 1,000,000 + 3,600,000 <
	 * 4,700,000, so it returns true and restamps. Calls inside the period leave the stamp
	 * unchanged.
	 */
	public boolean isDue(long now) {
		int waitTime = settings.getUpdateAlarmPeriod();
		
		long lastAlertTime = settings.getLastAlertNewVersionCheckTime();
		if(lastAlertTime == 0) {
			settings.setLastAlertNewVersionCheckTime(now);
			return false;
		}
		else if(lastAlertTime + (waitTime * 60L * 1000L)  < now)
		{
			settings.setLastAlertNewVersionCheckTime(now);
			return true;
		}
		
		return false;
	}
	
	protected boolean isBelowLimit() {
		// The comparison is strict, so an app already at the stored version code gets no alert.
		return counter.getAppVersionCode() < settings.getUpdateAlarmVersion();
	}
	
	public void dispatch() {
		String url = settings.getUpdateAlarmUrl();
		int type = settings.getUpdateAlarmType();
		// Types other than 10 and 20 do nothing.
		if(type == 10) {
			showNotification(url);
		}
		else if(type == 20) {
			openDialogActivity(url);
		}
	}
	
	public boolean tryDispatch() {
		// isDue runs first and restamps the time even when the version check then fails, so the
		// next attempt waits another full period.
		if(isDue(new Date().getTime()) && isBelowLimit())
		{
			dispatch();
			return true;
		}
		
		return false;
	}
	
	/** Whether the alert that showAlert opened is still on screen. */
	public boolean isAlertShown() {
		return alert != null && alert.isShowing();
	}

	public void showAlert(final String url)  {
		
		final Intent intent = buildIntent(url);
		

		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(context.getString(R.string.update_alarm_title))
		.setMessage(context.getString(R.string.update_alarm_alert_message)).setCancelable(true)
		.setPositiveButton(context.getString(R.string.yes_text), new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int id) {
				context.startActivity(intent);
				dialog.cancel(); 
			}
		}).setNegativeButton(context.getString(R.string.cancel_text), new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int id) {
				dialog.cancel(); 
			}
		});

		// alert is assigned even when show is skipped, so isAlertShown then reports false.
		alert = builder.create();
		// A finishing activity gets no dialog, while a non-activity context always calls show.
		if(context instanceof Activity) {
			if(!((Activity) context).isFinishing()) {
				alert.show();
			}
		}
		else
			alert.show();
	}
	
	public void showNotification(String url) {
		Intent intent = buildIntent(url);
		NotificationHelper notificationHelper = new NotificationHelper(context, (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE));
		notificationHelper.showActivityNotificationFromResources(intent, 0x42, R.string.update_alarm_title, R.string.update_alarm_notification_message,
				android.R.drawable.ic_dialog_info);
	}
	
	public void saveSettings(int versionCode, int interval, String url, int type) {
		
		settings.setUpdateAlarmVersion(versionCode);
		settings.setUpdateAlarmPeriod(interval);
		settings.setUpdateAlarmUrl(url);
		// Any unknown type falls back to 10, the notification path.
		if(type == 10 || type == 20)
			settings.setUpdateAlarmType(type);
		else
			settings.setUpdateAlarmType(10);
	}


	public void openDialogActivity(String url) {
		Intent intent = new Intent(context, DummyAlertDialogActivity.class);

		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP| Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.putExtra("type", 0);
		// The activity receives the URL as an extra, along with a type of 0.
		intent.putExtra("url", url);
		context.startActivity(intent);
	}
}
