/*
 * Manages a device through platform services and helper classes: airplane mode, location state,
 * external storage, USB data, reboot and power off, automatic time, microphone mute and time zone.
 * Airplane mode and location changes go through adminManager from BaseDeviceManager and share the
 * static fields BaseDeviceManager.ready and extraState. The USB controller, time zone manager and
 * external storage manager are created on first use and reused afterwards.
 */
package app.devicepolicy;

import android.annotation.TargetApi;
import android.content.Context;
import android.media.AudioManager;
import android.os.Build;
import android.os.PowerManager;
import android.provider.Settings;

import com.lannomex.android.bormdm.app.AppLogger;
import com.lannomex.android.bormdm.app.DeviceManagerFactory;
import com.lannomex.android.bormdm.app.Util;
import com.lannomex.android.bormdm.app.management.NotSupportedException;
import app.policy2.TimeZoneManager;
import com.deskcenter.mobile.R;

public class SystemDeviceManager extends BaseDeviceManager {
	private static final String TAG = "SystemDeviceManager";

	/** USB Manager */
	private UsbController usbManager;

	/**
	 * Created on the first setTimeZone call.
	 */
	private TimeZoneManager timeZoneHelper;
	/**
	 * Created on the first allowExternalStorage call.
	 */
	private ExternalStorageManager externalStorageManager;

	public SystemDeviceManager(Context context){
		super(context);
	}

	private boolean changeAirplaneModeState(boolean mode) {
		return adminManager.changeAirplaneModeState(mode);
	}

	@Override
	public void allowAirplaneMode(boolean mode, Util.InstanceType instance) {
		// The static flag is shared through BaseDeviceManager. Only the false case shows the
		// closed message and records the state.
		BaseDeviceManager.ready = mode;
		if(!mode) {
			showAirplaneModeClosedMessage();
		}
	}

	public void showAirplaneModeClosedMessage() {
		//record airplane mode as off
		adminManager.setAirplaneModeState(false);
		Util.showToast(context, context.getString(R.string.airplane_mode_close_message));

	}

	@Override
	public boolean setLocationState(Integer state) throws NotSupportedException {
		// A null state switches airplane mode on only when extraState was 0, then sets extraState
		// to 1 and returns false.
		if(state == null) {
			if(BaseDeviceManager.extraState == 0) {
				changeAirplaneModeState(true);
			}
			BaseDeviceManager.extraState = 1;
			return false;
		} else {
			// extraState is stored for every value. A value other than 0, 1 or 2 changes nothing
			// else and returns false.
			BaseDeviceManager.extraState = state;
			if(state == 0) {
				return changeAirplaneModeState(false); /*off state*/
			} else if(state == 1) {
				return changeAirplaneModeState(true); /*on state*/
			} else if(state == 2) {
				// For state 2 the encryption step runs only when the airplane mode change
				// succeeds. For example, if that change returns false, applyLocationEncryption is
				// not called.
				if(changeAirplaneModeState(true))
					return applyLocationEncryption(true);
				else
					return false;
			}
		}
		return false;
	}

	@Override
	public boolean allowExternalStorage(boolean mode, Util.InstanceType instance) {
		// The static enabled flag is set before the mount or unmount. The method returns true
		// whatever those calls do.
		ExternalStorageManager.setExternalStorageEnabled(mode);
		if(externalStorageManager == null)
			externalStorageManager = new ExternalStorageManager();
		if(mode)
			externalStorageManager.mountExternalStorage();
		else
			externalStorageManager.unmountExternalStorage();
		return true;
	}

	/**
	 * Turns USB on or off.
	 *
	 * @param mode true to turn USB on
	 * @return false if USB management is not supported
	 */
	@Override
	public boolean allowUsbData(boolean mode, Util.InstanceType instance) {
		if(usbManager == null)
			usbManager = DeviceManagerFactory.getInstance().createUsbManager(context);
		try {
			usbManager.manageUsb(mode);
		} catch (NotSupportedException e) {
			// An unsupported device yields false. Any other exception from manageUsb reaches the
			// caller.
			AppLogger.error(TAG, "manageUsb is not supported for this device.");
			return false;
		}
		return true;
	}

	@Override
	public void rebootDevice(){
		final PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
		// A null reason asks PowerManager for a plain restart. The app needs the REBOOT permission
		// for this call.
		pm.reboot(null);
	}

	/**
	 * Reboots with the "shutdown" reason.
	 */
	@Override
	public void powerOffDevice() {
		final PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
		// The "shutdown" reason is passed to reboot, as opposed to rebootDevice, which passes null.
		pm.reboot("shutdown");
	}


	@Override
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
	public boolean setAutoTimeEnabled(boolean isAutomatic, Util.InstanceType instance) {
		boolean result = false;
		try {
			// Writing a Settings.Global value needs the WRITE_SECURE_SETTINGS permission. Any
			// failure is logged and the method returns false.
			Settings.Global.putInt(
					context.getContentResolver(),
					Settings.Global.AUTO_TIME,
					isAutomatic ? 1 : 0
			);
			result = true;
		} catch (Exception e) {
			AppLogger.warning(TAG, "Exception at setAutomaticTime " + e.getMessage());
		}

		return result;
	}

	@Override
	public boolean allowMicrophone(boolean isMicOpen, Util.InstanceType instance) {
		boolean result = true;

		AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
		// The mute flag is the inverse of isMicOpen. The method always returns true.
		audioManager.setMicrophoneMute(!isMicOpen);

		return result;
	}

	@Override
	public void setTimeZone(String timeZoneId, Util.InstanceType instance) throws NotSupportedException {
		try {
			if(timeZoneHelper == null)
				timeZoneHelper = new TimeZoneManager(context);
			timeZoneHelper.setTimeZone(timeZoneId);
		} catch (Exception e) {
			// Every exception is logged and swallowed, so NotSupportedException is never raised
			// from this body.
			AppLogger.error(TAG, "Unexpected error: " + e.getMessage());
		}
	}
}
