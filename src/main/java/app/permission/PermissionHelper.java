/*
 * Checks the app's Android runtime permissions and special settings, explains missing ones in a
 * dialog, and asks the system for them; as device admin it can also grant its own dangerous
 * permissions through DevicePolicyManager. Each check method returns false at once and shows an
 * explanation whose OK button starts the system request, so the grant result arrives later through
 * the activity's permission callback. A helper built from a plain Context has no activity, so only
 * the checks work and every dialog or request does nothing. Two code sets are in use:
 * getRequestCode yields 1 to 9 for system requests, while requestForCode, isRequestCodeGranted and
 * the PermissionItem lists use 1, 20, 30, 40, 50, 110 and 120. PrefManager keeps the stored IMEI
 * and the flag telling whether the general request has already run.
 */
package app.permission;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PermissionInfo;
import android.os.Build;
import android.os.Process;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;

import androidx.core.app.ActivityCompat;

import com.lannomex.android.bormdm.app.AndroidHelper;
import com.lannomex.android.bormdm.app.AppLogger;
import com.lannomex.android.bormdm.app.MdmDeviceAdmin;
import com.lannomex.android.bormdm.app.PrefManager;
import com.lannomex.android.bormdm.app.Util;
import com.deskcenter.mobile.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import compat.PermissionCompat;

public class PermissionHelper {

    /**
     * Tag used for both Log and AppLogger messages from this class.
     */
    private static final String TAG = "c";

    /**
     * Null when the helper is built from a Context; requestPermissions and showExplanation check
     * for this and then do nothing.
     */
    private final Activity activity;
    private final Context appContext;
    /**
     * Preference store holding the IMEI, the permissions-asked flag and the indoor flag read by
     * getPermissionItems.
     */
    private final PrefManager deviceHelper;
    
    /**
     * Keeps the activity for dialogs and requests, but builds checks and preferences on the
     * application context.
     */
    public PermissionHelper(Activity activity) {
        this.activity = activity;
        this.appContext = activity.getApplicationContext();
        this.deviceHelper = new PrefManager(appContext);
    }

    /**
     * Check-only helper: with no activity, calls that would request or explain a permission have
     * no effect.
     */
    public PermissionHelper(Context context) {
        this.activity = null;
        this.appContext = context;
        this.deviceHelper = new PrefManager(appContext);
    }

    /**
     * List code 40 maps to READ_PHONE_STATE in isRequestCodeGranted.
     */
    public boolean hasPhoneStateGranted() {
        return isRequestCodeGranted(40);
    }

    /**
     * List code 120 maps to POST_NOTIFICATIONS in isRequestCodeGranted.
     */
    public boolean hasNotificationGranted() {
        return isRequestCodeGranted(120);
    }

    /**
     * Any result other than PERMISSION_GRANTED, including denial, counts as not granted.
     */
    public boolean isPermissionGranted(String permission) {
        return PermissionCompat.checkPermission(appContext, permission) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Copies the list into an array for ActivityCompat; the activity's onRequestPermissionsResult
     * later receives the answer under this id.
     */
    private void requestPermissions(List<String> permissionList, int id) {
        if (this.activity != null) {
            String[] permissions = permissionList.toArray(new String[permissionList.size()]);
            ActivityCompat.requestPermissions(this.activity, permissions, id);
        }
    }

    @SuppressLint("HardwareIds")
    private void readImei() {

        deviceHelper.getImei();

        try {

            TelephonyManager telephonyManager = (TelephonyManager)appContext.getSystemService(Context.TELEPHONY_SERVICE);
            String imei;
            // TelephonyManager.getImei exists from API 26; older releases give the same identifier
            // through getDeviceId.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                imei = telephonyManager.getImei();
            }
            else {
                imei = telephonyManager.getDeviceId();
            }

            // A null value leaves the IMEI already stored in preferences unchanged.
            if (imei != null) {
                deviceHelper.setImei(imei);
            }

        }
        catch (SecurityException exception) {
            // Raised when phone-state access is missing; the error is only logged and nothing is
            // stored.
            AppLogger.log(TAG, "Security exception while getting imei: " + exception.getMessage());
        }
    }

    /**
     * Requests a single permission only when it is not yet held, using the system code that
     * getRequestCode returns for it.
     */
    private void requestIfMissing(String permission) {
        if (!isPermissionGranted(permission)) {
            List<String> permissions = new ArrayList<>();
            permissions.add(permission);
            requestPermissions(permissions, getRequestCode(permission));
        }
    }
    
    /**
     * Collects the permissions this package declares in its manifest (GET_PERMISSIONS) and keeps
     * only those whose protection level is dangerous.
     */
    private List<String> getDangerousPermissions(PackageManager packageManager, String packageName) {

        List<String> allPermissions = new ArrayList<>();
        List<String> result = new ArrayList<>();

        try {
            // If the package is not found, the catch below logs it and the method returns an empty
            // list.
            PackageInfo packageInfo = packageManager.getPackageInfo(packageName, PackageManager.GET_PERMISSIONS);
            if (packageInfo != null) {
                String[] permissions = packageInfo.requestedPermissions;
                // requestedPermissions is null when the manifest declares no permissions, which
                // also gives an empty result.
                if (permissions != null) {
                    allPermissions.addAll(Arrays.asList(permissions));
                }
            }
        }
        catch (PackageManager.NameNotFoundException e) {
            Log.e(TAG, "Could not retrieve info about the package: " + packageName, e);
        }

        // Keep only the dangerous permissions
        for (String permission : allPermissions) {
            if (isDangerous(packageManager, permission)) {
                result.add(permission);
            }
        }
        
        return result;
        
    }

    /**
     * Maps a permission name to the code used for system requests; names not listed, such as
     * BLUETOOTH, give -1. Example: READ_SMS gives 3 here, while the list code for SMS is 30.
     */
    private int getRequestCode(String permission) {

        int requestCode = -1;

        if (Manifest.permission.READ_PHONE_STATE.equals(permission)) {
            requestCode = 1;
        }
        else if (Manifest.permission.WRITE_EXTERNAL_STORAGE.equals(permission)) {
            requestCode = 2;
        }
        else if (Manifest.permission.ACCESS_FINE_LOCATION.equals(permission)) {
            requestCode = 4;
        }
        else if (Manifest.permission.READ_SMS.equals(permission)) {
            requestCode = 3;
        }
        else if ("android.permission.CONFIGURE_SIP".equals(permission)) {
            requestCode = 6;
        }
        else if (Manifest.permission.READ_PHONE_NUMBERS.equals(permission)) {
            requestCode = 8;
        }
        else if (Manifest.permission.POST_NOTIFICATIONS.equals(permission)) {
            requestCode = 9;
        }

        return requestCode;

    }
    
    /**
     * Reports whether the platform defines the permission as dangerous; a permission unknown to
     * the device counts as not dangerous.
     */
    private boolean isDangerous(PackageManager packageManager, String permission){
        // Check if a permission is dangerous
        try {
            PermissionInfo info = packageManager.getPermissionInfo(permission, 0);

            // The mask removes the flag bits so that only the base level is compared; a dangerous
            // permission that also has extra flags still matches PROTECTION_DANGEROUS.
            if (info != null && (info.protectionLevel & PermissionInfo.PROTECTION_MASK_BASE) == PermissionInfo.PROTECTION_DANGEROUS) {
                return true;
            }
        }
        catch (PackageManager.NameNotFoundException ex) {
            Log.i(TAG, "Could not retrieve info about the permission: " + permission);
        }

        return false;
    }
    
    /**
     * Grants every dangerous permission this app requests through the device policy manager.
     */
    public void autoGrantSelf() {

        // Runtime permissions only exist from API 23
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return;
        }

        // Get main values
        String packageName = appContext.getPackageName();
        // The admin component identifies this app's device admin receiver to both policy calls
        // below.
        ComponentName adminName = MdmDeviceAdmin.getComponentName(appContext);
        // Used both to read this package's declared permissions and to look up each permission's
        // protection level.
        PackageManager pm = appContext.getPackageManager();

        // Get dangerous permissions
        List<String> dangerousPermissions = getDangerousPermissions(pm, packageName);

        // Iterate over them
        for (String permission : dangerousPermissions) {

            // Both DevicePolicyManager calls in this loop use the same CHILD instance type from
            // Util.
            Util.InstanceType instanceType = Util.InstanceType.CHILD;

            // Check if the permission is already granted
            int permissionState = Util.getDevicePolicyManagerInstance(appContext, instanceType).getPermissionGrantState(adminName, packageName, permission);
            // Permissions that are already granted are skipped, so readImei runs only on the pass
            // that actually grants READ_PHONE_STATE.
            if (permissionState != DevicePolicyManager.PERMISSION_GRANT_STATE_GRANTED) {

                // Set the new permission
                boolean isSet = Util.getDevicePolicyManagerInstance(appContext, instanceType).setPermissionGrantState(adminName, packageName, permission, DevicePolicyManager.PERMISSION_GRANT_STATE_GRANTED);

                // Read the IMEI once phone state access was granted
                if (permission.equals(Manifest.permission.READ_PHONE_STATE) && isSet) {
                    readImei();
                }

                // A failed grant is only logged, and the loop goes on with the next permission.
                if (!isSet) {
                    Log.e(TAG, "Failed to auto grant permission to self: " + permission);
                }

            }

        }

    }

    /**
     * Returns true only when fine location is already held; otherwise it shows the long location
     * text, with system code 4 for the request.
     */
    public boolean checkLocation() {
        boolean result = true;
        if (!isPermissionGranted(Manifest.permission.ACCESS_FINE_LOCATION)) {
            List<String> permissionList = new ArrayList<>();
            permissionList.add(Manifest.permission.ACCESS_FINE_LOCATION);
            showExplanation(R.string.permission_location_explanation_long, permissionList, getRequestCode(Manifest.permission.ACCESS_FINE_LOCATION));
            result = false;
        }
        return result;
    }

    @SuppressLint("NewApi")
    public boolean checkWriteSettings() {

        boolean result = true;

        // Check if we need runtime permissions
        AndroidHelper androidHelper = new AndroidHelper(appContext);
        if (androidHelper.needsRuntimePermissions()) {
            if (!Settings.System.canWrite(appContext)) {
                result = false;
                androidHelper.displayWriteSettingsForm();
            }
        }

        return result;

    }

    /**
     * Below API 33 notifications need no runtime grant, so the result stays true there.
     */
    public boolean checkNotification() {

        boolean result = true;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {

            if (!isPermissionGranted(Manifest.permission.POST_NOTIFICATIONS)) {
                List<String> permissionList = new ArrayList<>();
                permissionList.add(Manifest.permission.POST_NOTIFICATIONS);
                showExplanation(R.string.permission_notification_explanation, permissionList, getRequestCode(Manifest.permission.POST_NOTIFICATIONS));
                result = false;
            }

        }

        return result;

    }

    /**
     * Starts a direct system request, with no explanation dialog, for a list code from
     * getPermissionItems; codes not listed here do nothing.
     */
    public void requestForCode(int code) {

        if (code == 1) {
            requestIfMissing(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }
        else if (code == 20) {
            requestIfMissing(Manifest.permission.ACCESS_FINE_LOCATION);
        }
        else if (code == 30) {
            requestIfMissing(Manifest.permission.READ_SMS);
        }
        else if (code == 40) {
            // Code 40 can start two separate system requests: phone state, and on API 30 and above
            // phone numbers as well.
            requestIfMissing(Manifest.permission.READ_PHONE_STATE);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                requestIfMissing(Manifest.permission.READ_PHONE_NUMBERS);
            }
        }
        else if (code == 50) {
            requestIfMissing("android.permission.CONFIGURE_SIP");
        }
        else if (code == 110) {
            requestIfMissing(Manifest.permission.BLUETOOTH);
        }
        else if (code == 120) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                // Below API 33 code 120 requests nothing.
                requestIfMissing(Manifest.permission.POST_NOTIFICATIONS);
            }
        }

    }

    /**
     * Shows one explanation dialog for the phone, location, storage and notification group,
     * depending on whether the general request has already been made.
     */
    public void requestGeneral() {

        List<String> permissions = new ArrayList<>();

        int message = -1;
        int requestCode = -1;

        // The first call asks for all five permissions under code 10.
        if(!deviceHelper.isPermissionsAsked()) {

            message = R.string.permission_general_explanation;
            requestCode = 10;

            // The flag is saved before the dialog is shown, so later calls take the else branch
            // even if this dialog never appears, for example with a Context-only helper.
            deviceHelper.setPermissionsAsked(true);

            permissions.add(Manifest.permission.READ_PHONE_STATE);
            permissions.add(Manifest.permission.READ_PHONE_NUMBERS);
            permissions.add(Manifest.permission.ACCESS_FINE_LOCATION);
            permissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            permissions.add(Manifest.permission.POST_NOTIFICATIONS); // API 33

        }
        else {

            // Later calls ask again only for what is missing; the message is set only by the phone
            // branch, so a dialog appears only when phone state is missing.
            if (!hasPhoneStateGranted()) {

                message = R.string.permission_phone_explanation;
                requestCode = 1;

                permissions.add(Manifest.permission.READ_PHONE_STATE);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    permissions.add(Manifest.permission.READ_PHONE_NUMBERS);
                }

            }

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {

                if (!hasNotificationGranted()) {
                    // Example: on API 33 with phone state and notifications both missing, a single
                    // dialog uses the phone text and code 9 and requests phone state, phone
                    // numbers and notifications.
                    requestCode = 9;
                    permissions.add(Manifest.permission.POST_NOTIFICATIONS);
                }

            }

        }

        // -1 means nothing needs explaining, so no dialog appears.
        if (message != -1) {
            showExplanation(message, permissions, requestCode);
        }

    }

    /**
     * Returns false and explains when phone numbers are missing; the system request uses code 8.
     */
    public boolean checkPhoneNumbers() {

        boolean result = true;

        if (!isPermissionGranted(Manifest.permission.READ_PHONE_NUMBERS)) {
            List<String> permissionList = new ArrayList<>();
            permissionList.add(Manifest.permission.READ_PHONE_NUMBERS);
            showExplanation(R.string.permission_phone, permissionList, getRequestCode(Manifest.permission.READ_PHONE_NUMBERS));
            result = false;
        }

        return result;

    }

    /**
     * Returns false and explains when phone state is missing; the system request uses code 1.
     */
    public boolean checkPhoneState() {

        boolean result = true;

        if (!isPermissionGranted(Manifest.permission.READ_PHONE_STATE)) {
            List<String> permissionList = new ArrayList<>();
            permissionList.add(Manifest.permission.READ_PHONE_STATE);
            showExplanation(R.string.permission_phone, permissionList, getRequestCode(Manifest.permission.READ_PHONE_STATE));
            result = false;
        }

        return result;

    }

    public boolean checkReadStorage() {
        if (!isPermissionGranted(Manifest.permission.READ_EXTERNAL_STORAGE)) {
            List<String> permissionList = new ArrayList<>();
            permissionList.add(Manifest.permission.READ_EXTERNAL_STORAGE);
            // Uses the storage text and request code for this storage request.
            showExplanation(R.string.permission_storage_explanation, permissionList, getRequestCode(Manifest.permission.WRITE_EXTERNAL_STORAGE));
        }

        // Always reports success, even while the request is pending
        return true;
    }

    /**
     * Returns false and explains when SMS reading is missing; the system request uses code 3.
     */
    public boolean checkSms() {
        boolean result = true;
        if (!isPermissionGranted(Manifest.permission.READ_SMS)) {
            List<String> permissionList = new ArrayList<>();
            permissionList.add(Manifest.permission.READ_SMS);
            showExplanation(R.string.permission_sms, permissionList, getRequestCode(Manifest.permission.READ_SMS));
            result = false;
        }
        return result;
    }

    /**
     * Returns false and explains when storage writing is missing; the system request uses code 2.
     */
    public boolean checkWriteStorage() {
        boolean result = true;
        if (!isPermissionGranted(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            List<String> permissionList = new ArrayList<>();
            permissionList.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            showExplanation(R.string.permission_storage_explanation, permissionList, getRequestCode(Manifest.permission.WRITE_EXTERNAL_STORAGE));
            result = false;
        }
        return result;
    }

    /**
     * Usage access is a special setting, so a missing grant opens the usage access form instead of
     * a permission dialog.
     */
    public boolean checkUsageStats() {
        boolean result = true;
        AndroidHelper androidHelper = new AndroidHelper(appContext);
        if (androidHelper.needsRuntimePermissions()) {
            if (lacksUsageStatsAccess(appContext)) {
                result = false;
                androidHelper.displayUsageAccessForm();
            }
        }
        return result;
    }

    /**
     * CONFIGURE_SIP is given as a literal name; a missing grant leads to a request with code 6.
     */
    public boolean checkSip() {
        boolean result = true;
        if (!isPermissionGranted("android.permission.CONFIGURE_SIP")) {
            List<String> permissionList = new ArrayList<>();
            permissionList.add("android.permission.CONFIGURE_SIP");
            showExplanation(R.string.permission_sip_explanation_long, permissionList, getRequestCode("android.permission.CONFIGURE_SIP"));
            result = false;
        }
        return result;
    }

    /**
     * Builds a dialog that cannot be cancelled and has a single button; that button starts the
     * system request and then closes the dialog.
     */
    public void showExplanation(int explanationResId, List<String> permissions, int nextRequestCode) {

        if (this.activity != null) {

            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setTitle(activity.getString(R.string.permission_request_title))
                    .setMessage(activity.getString(explanationResId))
                    .setCancelable(false)
                    .setNeutralButton(activity.getString(R.string.answer_ok), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {

                            // The request starts only after the user confirms, so the system
                            // prompt comes after the explanation.
                            requestPermissions(permissions, nextRequestCode);

                            dialog.cancel();

                        }
                    });

            Dialog dialog = builder.create();
            // A dialog for a finishing activity is built but never shown, so no request is made.
            if (!this.activity.isFinishing()) {
                dialog.show();
            }

        }

    }

    /**
     * Answers a grant query for a list code; codes not listed, such as 110 or the settings codes
     * 70 to 100, report false.
     */
    public boolean isRequestCodeGranted(int requestCode) {

        if (requestCode == 1) {
            return isPermissionGranted(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }
        else if (requestCode == 20) {
            return isPermissionGranted(Manifest.permission.ACCESS_FINE_LOCATION);
        }
        else if (requestCode == 30) {
            return isPermissionGranted(Manifest.permission.READ_SMS);
        }
        else if (requestCode == 40) {
            return isPermissionGranted(Manifest.permission.READ_PHONE_STATE);
        }
        else if (requestCode == 50) {
            return isPermissionGranted("android.permission.CONFIGURE_SIP");
        }
        else if (requestCode == 120) {
            return isPermissionGranted(Manifest.permission.POST_NOTIFICATIONS);
        }

        return false;

    }

    // Returns true while usage access has not been granted (API 23 and above only)
    @SuppressWarnings("deprecation")
    public boolean lacksUsageStatsAccess(Context context) {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

            AppOpsManager appOps = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
            // checkOpNoThrow returns a mode rather than throwing; any mode other than
            // MODE_ALLOWED, including MODE_DEFAULT, counts as access missing.
            int mode = appOps.checkOpNoThrow(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), context.getPackageName());

            if (mode == AppOpsManager.MODE_ALLOWED) {
                return false;
            }

            return true;

        }

        // Before API 23 access is treated as present.
        return false;

    }

    /**
     * Builds the runtime-permission rows shown by PermissionListAdapter, each tagged with its list
     * code.
     */
    public List<PermissionItem> getPermissionItems() {

        List<PermissionItem> result = new ArrayList<>();
        result.add(new PermissionItem(appContext.getString(R.string.permission_storage), Manifest.permission.WRITE_EXTERNAL_STORAGE, appContext.getString(R.string.permission_storage_explanation), 1));
        result.add(new PermissionItem(appContext.getString(R.string.permission_location), Manifest.permission.ACCESS_FINE_LOCATION, appContext.getString(R.string.permission_location_explanation), 20));
        result.add(new PermissionItem(appContext.getString(R.string.permission_sms), Manifest.permission.READ_SMS, appContext.getString(R.string.permission_sms_explanation), 30));
        result.add(new PermissionItem(appContext.getString(R.string.permission_phone), Manifest.permission.READ_PHONE_STATE, appContext.getString(R.string.permission_phone_explanation), 40));
        result.add(new PermissionItem(appContext.getString(R.string.permission_sip), "android.permission.CONFIGURE_SIP", appContext.getString(R.string.permission_sip_explanation), 50));

        // The row with code 110 is added only when the indoor option is on in preferences.
        if (deviceHelper.isIndoorEnabled()) {
            result.add(new PermissionItem(appContext.getString(R.string.permission_bluetooth), "android.permission.CONFIGURE_SIP", appContext.getString(R.string.permission_sip_explanation), 110));
        }

        return result;

    }

    /**
     * Builds the special-settings rows; here the permission field holds a settings action or
     * activity name instead of a permission, with codes 90, 70, 80 and 100.
     */
    public List<PermissionItem> getSettingsItems() {

        List<PermissionItem> result = new ArrayList<>();

        result.add(new PermissionItem(appContext.getResources().getString(R.string.permission_battery_optimizations), Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, appContext.getResources().getString(R.string.permission_battery_optimizations_explanation), 90));
        result.add(new PermissionItem(appContext.getResources().getString(R.string.permission_usage_access), Settings.ACTION_USAGE_ACCESS_SETTINGS, appContext.getResources().getString(R.string.permission_usage_access_explanation), 70));
        result.add(new PermissionItem(appContext.getResources().getString(R.string.permission_write_settings), Settings.ACTION_MANAGE_WRITE_SETTINGS, appContext.getResources().getString(R.string.permission_write_settings_explanation), 80));
        result.add(new PermissionItem(appContext.getResources().getString(R.string.screen_sharing), "com.android.systemui.media.MediaProjectionPermissionActivity", appContext.getResources().getString(R.string.screen_sharing_permission_explanation), 100));

        return result;

    }

    public boolean hasPhoneStatePermission() {
        // Same result as hasPhoneStateGranted.
        return hasPhoneStateGranted();
    }

    public boolean hasStoragePermission() {
        return isPermissionGranted(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    public boolean hasWallpaperPermission() {
        return isPermissionGranted(Manifest.permission.SET_WALLPAPER);
    }

    /**
     * The runtime permissions the background checks rely on: phone state and fine location.
     */
    public boolean hasRequiredPermissions() {
        return hasPhoneStateGranted() && isPermissionGranted(Manifest.permission.ACCESS_FINE_LOCATION);
    }

    /**
     * Writing system settings needs the user's grant from API 23 on.
     */
    @SuppressLint("NewApi")
    public boolean canWriteSettings() {
        return !new AndroidHelper(appContext).needsRuntimePermissions() || Settings.System.canWrite(appContext);
    }
}
