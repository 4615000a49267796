package com.lannomex.android.bormdm.app.brisaro;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.telephony.CellIdentityGsm;
import android.telephony.CellInfo;
import android.telephony.CellInfoGsm;
import android.telephony.TelephonyManager;
import android.webkit.MimeTypeMap;

import com.lannomex.android.bormdm.app.AppLogger;
import com.lannomex.android.bormdm.app.location.GsmCellInfo;

import java.io.File;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import location.LocationRequester;

/**
 * Helpers of the basic MDM screens: location items with the serving GSM cell, a fresh location
 * request for the emergency and location buttons, the camera for a quick photo, the ambush mode
 * switch, the kind of an attachment and the default quick messages.
 */
public class BrisaRoHelper {
    private static final String TAG = "BrisaRoHelper";
    /** The request code BasicDashboardActivity.onActivityResult waits for. */
    public static final int REQUEST_CAMERA = 1337;
    private static final String PREFS = "brisaro";
    private static final String KEY_AMBUSH_MODE = "ambush_mode";

    private final Context context;

    public BrisaRoHelper(Context context) {
        this.context = context;
    }

    /**
     * Preset messages of the quick message screen, in button order, each with its priority
     * (1 red, 2 blue, other green).
     */
    public static Map<String, Integer> getDefaultQuickMessages(Context context) {
        Map<String, Integer> messages = new LinkedHashMap<>();
        messages.put("Help needed", 1);
        messages.put("Medical emergency", 1);
        messages.put("Ambulance needed", 1);
        messages.put("Everything is OK", 0);
        messages.put("Armed threat", 1);
        messages.put("Explosive found", 1);
        messages.put("Recording", 2);
        messages.put("Location is off", 2);
        messages.put("On the road", 2);
        messages.put("Task done", 0);
        messages.put("On foot", 2);
        messages.put("Vehicle problem", 2);
        messages.put("Returning", 2);
        messages.put("Understood", 0);
        messages.put("Low battery", 2);
        return messages;
    }

    /** The fix (may be null) together with the serving GSM cell, when one can be read. */
    public BrisaRoLocationItem createLocationItem(Location location) {
        return new BrisaRoLocationItem(location, readGsmCell());
    }

    private GsmCellInfo readGsmCell() {
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        if (tm == null) {
            return null;
        }
        try {
            List<CellInfo> cells = tm.getAllCellInfo();
            if (cells == null) {
                return null;
            }
            StringBuilder neighbors = new StringBuilder();
            CellIdentityGsm serving = null;
            for (CellInfo cell : cells) {
                if (!(cell instanceof CellInfoGsm)) {
                    continue;
                }
                CellIdentityGsm id = ((CellInfoGsm) cell).getCellIdentity();
                if (cell.isRegistered() && serving == null) {
                    serving = id;
                } else {
                    if (neighbors.length() > 0) {
                        neighbors.append(',');
                    }
                    neighbors.append(id.getCid());
                }
            }
            if (serving == null) {
                return null;
            }
            return new GsmCellInfo(serving.getCid(), parseInt(serving.getMccString()),
                    parseInt(serving.getMncString()), serving.getLac(), neighbors.toString());
        } catch (SecurityException e) {
            AppLogger.warn(TAG, "No permission to read the cell: " + e.getMessage());
            return null;
        }
    }

    private static int parseInt(String value) {
        try {
            return value != null ? Integer.parseInt(value) : -1;
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    /**
     * Asks for a fresh fix; BrisaRoLocationReceiver sends it under the same uuid and type.
     */
    public void requestLocation(String uuid, String type) {
        Bundle extras = new Bundle();
        extras.putString("uuid", uuid);
        extras.putString("type", type);
        new LocationRequester(context).requestLocation(extras, BrisaRoLocationReceiver.class);
    }

    /**
     * Opens the camera for a quick photo, written to the app's own storage; the activity gets it
     * back in onActivityResult with {@link #REQUEST_CAMERA}.
     */
    public void openCamera(Activity activity) {
        try {
            File folder = context.getExternalFilesDir("photos");
            if (folder == null) {
                folder = new File(context.getFilesDir(), "photos");
            }
            if (!folder.exists() && !folder.mkdirs()) {
                throw new IOException("cannot create " + folder);
            }
            File photo = new File(folder, "photo_" + System.currentTimeMillis() + ".jpg");
            Uri uri = Uri.fromFile(photo);
            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
            intent.setData(uri);
            activity.startActivityForResult(intent, REQUEST_CAMERA);
        } catch (IOException | ActivityNotFoundException | SecurityException e) {
            AppLogger.error(TAG, "Cannot open the camera: " + e.getMessage());
        }
    }

    private SharedPreferences prefs() {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public void setAmbushMode(boolean enabled) {
        prefs().edit().putBoolean(KEY_AMBUSH_MODE, enabled).apply();
    }

    public boolean isAmbushModeEnabled() {
        return prefs().getBoolean(KEY_AMBUSH_MODE, false);
    }

    /** "Photo", "Video", "Audio" or "File", from the attachment's extension; "Text" for none. */
    public String getMessageType(String path) {
        if (path == null || path.isEmpty()) {
            return "Text";
        }
        String extension = MimeTypeMap.getFileExtensionFromUrl(Uri.fromFile(new File(path)).toString());
        String mimeType = extension != null
                ? MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension.toLowerCase()) : null;
        if (mimeType == null) {
            String lower = path.toLowerCase();
            if (lower.endsWith(".jpg") || lower.endsWith(".jpeg") || lower.endsWith(".png")) {
                return "Photo";
            }
            return "File";
        }
        if (mimeType.startsWith("image/")) {
            return "Photo";
        }
        if (mimeType.startsWith("video/")) {
            return "Video";
        }
        if (mimeType.startsWith("audio/")) {
            return "Audio";
        }
        return "File";
    }

    /** True for a file inside the app's own storage (files, cache or external files folder). */
    public boolean isFromAppStorage(String path) {
        if (path == null) {
            return false;
        }
        String canonical;
        try {
            canonical = new File(path).getCanonicalPath();
        } catch (IOException e) {
            canonical = new File(path).getAbsolutePath();
        }
        File[] roots = {context.getFilesDir(), context.getCacheDir(), context.getExternalFilesDir(null)};
        for (File root : roots) {
            if (root == null) {
                continue;
            }
            String rootPath;
            try {
                rootPath = root.getCanonicalPath();
            } catch (IOException e) {
                rootPath = root.getAbsolutePath();
            }
            if (canonical.startsWith(rootPath + File.separator)) {
                return true;
            }
        }
        return false;
    }
}
