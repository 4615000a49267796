/*
 * Synchronises the device files listed in a policy with those recorded in preferences and stored
 * in public external storage, on a background thread. doInBackground parses both lists into maps
 * keyed by _id. removeStaleFiles then deletes files whose id left the policy, whose stored file is
 * missing, whose signature changed or whose content MD5 no longer matches its signature.
 * manageUpdateAndAddOperations downloads each policy file absent from the surviving map and moves
 * or renames the rest when only directory or name changed. File access goes through MediaStore on
 * Android Q and newer, with java.io.File paths as the fallback and as the only route below Q.
 */
package devicefiles;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;

import com.lannomex.android.bormdm.app.PrefManager;
import com.lannomex.android.bormdm.app.Util;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class DeviceFilesTask extends AsyncTask<Object, Void, Boolean> {
    /**
     * Directory names matched against each entry's "directory" value; they choose both the public
     * storage folder and the MediaStore table, and any other value maps to Downloads and the
     * generic files table.
     */
    private final String documentsDir = "Documents";
    private final String moviesDir = "Movies";
    private final String picturesDir = "Pictures";
    private final String musicDir = "Music";

    /**
     * Static, so shared by every instance: set true at the start of doInBackground and cleared
     * only in onPostExecute on the main thread, which marks a sync in progress.
     */
    public static boolean running = false;
    /**
     * Created in doInBackground before any add or copy, and used both to download files and to
     * copy streams between storage locations.
     */
    DeviceFileDownloadClient fileClient;

    /**
     * Handles a policy entry whose id is already stored. Only when id and signature match but
     * directory or name differ is the stored file moved; for example name "a.pdf" becoming "b.pdf"
     * in Documents copies or renames to the new path and swaps the preference entry. Any other
     * combination does nothing here, since entries with a changed signature were already dropped
     * by removeStaleFiles.
     */
    private void updateDeviceFileIfNeeded(Context context, JSONObject policyDeviceFile, JSONObject currentDeviceFile, PrefManager prefs) {
        try {
            String policyDeviceFileId = policyDeviceFile.getString("_id");
            String policyDeviceFileSignature = policyDeviceFile.getString("signature");
            String policyDeviceFileDirectory = policyDeviceFile.getString("directory");
            String policyDeviceFileName = policyDeviceFile.getString("name");

            String currentDeviceFileId = currentDeviceFile.getString("_id");
            String currentDeviceFileSignature = currentDeviceFile.getString("signature");
            String currentDeviceFileDirectory = currentDeviceFile.getString("directory");
            String currentDeviceFileName = currentDeviceFile.getString("name");

            if (policyDeviceFileId.equals(currentDeviceFileId) && policyDeviceFileSignature.equals(currentDeviceFileSignature)) {
                if (!policyDeviceFileDirectory.equals(currentDeviceFileDirectory) || !policyDeviceFileName.equals(currentDeviceFileName)) {
                    Log.v("DeviceFilesTask", "updateDeviceFileIfNeeded: updated config name: " + currentDeviceFileName);
                    // A null here means the stored path could not be built, for example because
                    // the name resolved outside its folder; that case is handled like a missing
                    // file.
                    File currentDeviceFileStorage = getFile(currentDeviceFile);
                    if(currentDeviceFileStorage != null && currentDeviceFileStorage.exists()) {
                        File dstDeviceFileStorage = getFile(policyDeviceFile);
                        // Ensures the destination's public folder exists before the copy or rename
                        // writes into it.
                        ensureDirectory(policyDeviceFileDirectory);
                        boolean copyStatus;

                        // On Q and newer the content is copied through MediaStore, which leaves
                        // the source in place; below Q, File.renameTo moves the file itself.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                            copyStatus = copyOrRenameFileAboveAndroidQ(context, currentDeviceFileStorage, dstDeviceFileStorage, currentDeviceFile, policyDeviceFile);
                        } else {
                            copyStatus = copyOrRenameFile(currentDeviceFileStorage, dstDeviceFileStorage);
                        }

                        if (copyStatus) {
                            //If copy ok, remove deviceFile from currentDeviceFile preference and add policyDeviceFile preference
                            //If currentDeviceFileStorage not deleted from storage then delete it from storage too
                            prefs.mergeDeviceFile(currentDeviceFile);
                            prefs.addDeviceFile(policyDeviceFile);
                            // After a MediaStore copy the source still exists and must be deleted;
                            // after a successful rename it is already gone, so no delete is
                            // attempted.
                            if (currentDeviceFileStorage.exists()) {
                                deleteFile(context, currentDeviceFile);
                            }
                            Log.v("DeviceFilesTask", "Device file updated id: " + policyDeviceFileId);
                        } else {
                            // On failure the old file and its preference entry are both discarded
                            // rather than kept at the old location.
                            deleteFile(context, currentDeviceFile);
                            prefs.mergeDeviceFile(currentDeviceFile);
                            Log.v("DeviceFilesTask", "Device file update failed, config removed from prefs: " + currentDeviceFileId);
                        }
                    } else {
                        // The stored file is gone, so only the preference entry is passed to
                        // mergeDeviceFile.
                        prefs.mergeDeviceFile(currentDeviceFile);
                        Log.d("DeviceFilesTask", "Device file update failed beacuse of file not exist, config removed from prefs: " + currentDeviceFileId);
                    }
                }
            }

        } catch (Exception e) {
            Log.e("DeviceFilesTask", "updateDeviceFileIfNeeded: ", e);
        }
    }

    /**
     * Downloads one policy file to its target path and records it in preferences only after the
     * copy succeeds. Any existing file at that path is deleted first; if that delete fails, the
     * entry is passed to mergeDeviceFile and nothing is downloaded. Exceptions, such as a path
     * outside its folder or a null MediaStore insert on Q, are caught and any partly written file
     * is deleted.
     */
    private void addDeviceFile(Context context, JSONObject deviceFile, PrefManager prefs) {
        File fileToDownload = null;
        try {
            String deviceFileId = deviceFile.getString("_id");
            String deviceFileDirectory = deviceFile.getString("directory");
            String deviceFileName = deviceFile.getString("name");
            fileToDownload = getFile(deviceFile);

            //Remove an already existing file before downloading it again
            if (fileToDownload != null && fileToDownload.exists()) {
                boolean deleteStatus = deleteFile(context, deviceFile);
                if (!deleteStatus) {
                    Log.v("DeviceFilesTask", "addDeviceFile: cant delete existing file, stop addFile operation");
                    prefs.mergeDeviceFile(deviceFile);
                    return;
                }
            }

            ensureDirectory(deviceFileDirectory);

            OutputStream os;
            // On Q and newer a MediaStore row is inserted and its id is written into deviceFile as
            // mediaId, so the entry later saved in preferences carries it and later reads or
            // deletes need no path lookup.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                os = getOutputStreamAboveAndroidQ(context, deviceFile);
            } else {
                os = getOutputStream(context, deviceFile);
            }
            // Null when the server URL is unset or the request fails; copyStream then returns
            // false and the failure branch removes the file created for the output stream.
            InputStream inputStream = fileClient.downloadFile(deviceFileId);

            //If copy ok, add deviceFile to currentDeviceFile prefs
            if (fileClient.copyStream(inputStream, os)) {
                prefs.addDeviceFile(deviceFile);
                Log.v("DeviceFilesTask", "Device file downloaded: " + deviceFileName);
            } else { //If copy no ok, delete currentDevice file from storage
                Log.v("DeviceFilesTask", "Device file download failed: " + deviceFileName);
                if (fileToDownload != null && fileToDownload.exists()) {
                    deleteFile(context, deviceFile);
                }
            }
        } catch (Exception e) {
            Log.e("DeviceFilesTask", "addDeviceFiles: ", e);
            if (fileToDownload != null && fileToDownload.exists()) {
                deleteFile(context, deviceFile);
            }
        }
    }

    /**
     * Compares only the signature strings stored in the two entries; a missing signature throws
     * inside the try and yields false.
     */
    private boolean checkFileSignatures(JSONObject policyDeviceFile, JSONObject currentDeviceFile) {
        try {
            String policyDeviceFileSignature = policyDeviceFile.getString("signature");
            String currentDeviceFileSignature = currentDeviceFile.getString("signature");
            if (policyDeviceFileSignature.equals(currentDeviceFileSignature)) {
                return true;
            }
        } catch (Exception e) {
            Log.e("DeviceFilesTask", "checkFileSignatures: ", e);
        }
        return false;
    }

    /**
     * Hashes the stored file and compares the hex MD5 with the entry's signature. When getMd5
     * returns null the file counts as matching, so an unreadable file is kept rather than removed;
     * a missing signature field yields false.
     */
    private boolean checkFileMatchesSignature(Context context, File fileStorage, JSONObject policyDeviceFile) {
        try {
            String policyDeviceFileSignature = policyDeviceFile.getString("signature");
            String currentDeviceFileMd5 = getMd5(context, fileStorage, policyDeviceFile);

            if(currentDeviceFileMd5 == null) {
                Log.v("DeviceFilesTask", "checkFileSignatures: current file signature cant be read");
                return true;
            }
            if (currentDeviceFileMd5.equals(policyDeviceFileSignature)) {
                return true;
            }

        } catch (Exception e) {
            Log.e("DeviceFilesTask", "checkFileSignatures: ", e);
        }
        return false;
    }

    /**
     * Produces lowercase hex padded to 32 characters. BigInteger drops leading zero bytes, so a
     * digest starting 0x00 0x1f gives a 30-character string; %32s pads it with two leading spaces,
     * which replace turns into "00".
     */
    private String toHexString(byte[] bytes) {
        BigInteger bi = new BigInteger(1, bytes);
        return String.format("%32s", bi.toString(16)).replace(' ', '0');
    }

    /**
     * Builds a map from _id to entry. Each element is read as a string and parsed again into a
     * JSONObject; a later element with the same _id replaces the earlier one, and a null array
     * gives an empty map. A malformed element or missing _id throws and ends the whole run in
     * doInBackground.
     */
    private HashMap<String, JSONObject> parseDeviceFiles(JSONArray deviceFilesInput) throws Exception {
        HashMap<String, JSONObject> deviceFileList = new HashMap<>();
        if (deviceFilesInput == null) {
            return deviceFileList;
        }
        for (int i = 0; i < deviceFilesInput.length(); i++) {
            JSONObject deviceFile = new JSONObject(deviceFilesInput.getString(i));
            deviceFileList.put(deviceFile.getString("_id"), deviceFile);
        }
        return deviceFileList;
    }

    /**
     * Moves src to dst with File.renameTo and returns its result; nothing is copied when the
     * rename fails.
     */
    private boolean copyOrRenameFile(File src, File dst) {
        if (src.renameTo(dst)) {
            Log.v("DeviceFilesTask", "copyOrRenameFile: success");
            return true;
        } else {
            Log.v("DeviceFilesTask", "copyOrRenameFile: failed");
            return false;
        }
    }

    /**
     * Copies src into a new MediaStore row for dst on Q and newer. If opening either stream or the
     * copy fails, deleteFile is called on dstData, which by then holds the mediaId of any row just
     * inserted, and a plain rename of src to dst is tried last.
     */
    private boolean copyOrRenameFileAboveAndroidQ(Context context, File src, File dst, JSONObject srcData, JSONObject dstData) {
        try {
            InputStream is = getInputStreamAboveAndroidQ(context, src, srcData);
            OutputStream os = getOutputStreamAboveAndroidQ(context, dstData);
            boolean copyStatus = fileClient.copyStream(is, os);
            Log.v("DeviceFilesTask", "copyOrRenameFileAboveAndroidQ status:" + copyStatus);
            if (copyStatus) {
                return true;
            }
        } catch (Exception e) {
            Log.e("DeviceFilesTask", "copyOrRenameFileAboveAndroidQ" + e);
        }

        //Delete temp file and try copy or rename with dst file
        if (dst != null) {
            Log.v("DeviceFilesTask", "copyOrRenameFileAboveAndroidQ: remove temp file");
            deleteFile(context, dstData);
        }
        return copyOrRenameFile(src, dst);
    }

    /**
     * Returns true when the public folder for this directory name already exists or was just
     * created.
     */
    private boolean ensureDirectory(String directoryName) {
        File directory = Environment.getExternalStoragePublicDirectory(getPublicDirectoryType(directoryName));
        return directory.isDirectory() || directory.mkdirs();
    }

    /**
     * Chooses the deletion route by Android version; below Q the entry's path is deleted directly
     * with File.delete.
     */
    private boolean deleteFile(Context context, JSONObject deviceFile) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            return deleteFileAboveAndroidQ(context, deviceFile);
        } else {
            return deleteFileBelowAndroidQ(deviceFile);
        }
    }

    /**
     * Deletes through MediaStore using the stored mediaId, or one looked up by path when absent.
     * If no row is found or the delete removes nothing, it falls back to File.delete on the path;
     * an exception, such as a missing mimeType, returns false without that fallback.
     */
    private boolean deleteFileAboveAndroidQ(Context context, JSONObject deviceFile) {
        try {
            String directory = deviceFile.getString("directory");
            String mimeType = deviceFile.getString("mimeType");
            String fileName = deviceFile.getString("name");
            Long mediaId;
            if (deviceFile.has("mediaId")) {
                mediaId = deviceFile.getLong("mediaId");
            } else {
                mediaId = getMediaId(context, fileName, directory, mimeType);
            }

            Log.v("DeviceFilesTask", "deleteFileAboveAndroidQ mediaId:" + mediaId);
            if (mediaId != null) {
                ContentResolver contentResolver = context.getContentResolver();
                Uri uri = ContentUris.withAppendedId(getMediaContentUri(directory, mimeType), mediaId);
                contentResolver.refresh(uri, null, null);
                int delStatus = contentResolver.delete(uri, null, null);
                if (delStatus > 0) {
                    Log.v("DeviceFilesTask", "deleteFileAboveAndroidQ: success");
                    return true;
                } else {
                    Log.v("DeviceFilesTask", "deleteFileAboveAndroidQ: failed");
                    return deleteFileBelowAndroidQ(deviceFile);
                }
            } else {
                Log.v("DeviceFilesTask", "deleteFileAboveAndroidQ: mediaId is null");
                return deleteFileBelowAndroidQ(deviceFile);
            }
        } catch (Exception e) {
            Log.e("DeviceFilesTask", "deleteFileAboveAndroidQ: " + e);
            return false;
        }
    }

    /**
     * Returns false when the path cannot be built or File.delete fails.
     */
    private boolean deleteFileBelowAndroidQ(JSONObject deviceFile) {
        File fileToDelete = getFile(deviceFile);
        if (fileToDelete != null) {
            boolean deleteStatus = fileToDelete.delete();
            Log.v("DeviceFilesTask", "deleteFileBelowAndroidQ: status" + deleteStatus);
            return deleteStatus;
        } else {
            Log.v("DeviceFilesTask", "deleteFileBelowAndroidQ: file is null status:false");
            return false;
        }
    }

    /**
     * Maps a directory name to an Environment public directory constant; names other than the four
     * fields map to Downloads.
     */
    private String getPublicDirectoryType(String directoryName) {
        switch (directoryName) {
            case documentsDir:
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    return Environment.DIRECTORY_DOCUMENTS;
                }
            case moviesDir:
                return Environment.DIRECTORY_MOVIES;
            case picturesDir:
                return Environment.DIRECTORY_PICTURES;
            case musicDir:
                return Environment.DIRECTORY_MUSIC;
            default:
                return Environment.DIRECTORY_DOWNLOADS;
        }
    }

    /**
     * Returns null instead of throwing when a field is missing or the name escapes its folder;
     * callers treat null like a file that is not there.
     */
    private File getFile(JSONObject deviceFile) {
        try {
            String deviceFileDirectory = deviceFile.getString("directory");
            String deviceFileName = deviceFile.getString("name");
            String fullPath = getFilePath(deviceFileDirectory, deviceFileName);
            File file = new File(fullPath);
            return file;
        } catch (Exception e) {
            Log.e("DeviceFilesTask", "removeDeviceFile: ", e);
        }
        return null;
    }

    /**
     * Joins the public folder and the name, then rejects names whose canonical path leaves that
     * folder; for example "../Music/x.mp3" under Documents resolves into Music and throws
     * IllegalArgumentException.
     */
    private String getFilePath(String deviceFileDirectory, String deviceFileName) {
        File baseDirectory = Environment.getExternalStoragePublicDirectory(getPublicDirectoryType(deviceFileDirectory));
        String fullPath = baseDirectory.toString();
        fullPath += File.separator + deviceFileName;
        if (!isInsideDirectory(baseDirectory, new File(fullPath))) {
            throw new IllegalArgumentException("getFilePath: file name resolves outside directory: " + deviceFileName);
        }
        return fullPath;
    }

    /**
     * Compares canonical paths, so ".." segments and symbolic links are resolved first. The base
     * gets a trailing separator before the prefix test, so a base ".../Download" does not accept
     * ".../Downloads/a". Failing to resolve either path counts as outside.
     */
    private boolean isInsideDirectory(File baseDirectory, File file) {
        try {
            String basePath = baseDirectory.getCanonicalPath();
            String filePath = file.getCanonicalPath();
            return filePath.startsWith(basePath.endsWith(File.separator) ? basePath : basePath + File.separator);
        } catch (IOException e) {
            Log.e("DeviceFilesTask", "isInsideDirectory: ", e);
            return false;
        }
    }

    /**
     * Finds the MediaStore id whose DATA column equals the file's full path. If several rows
     * match, the loop keeps the last one in title order; no match or any exception gives null.
     */
    private Long getMediaId(Context context, String fileName, String directory, String mimeType) {
        Long responseId = null;
        try {
            ContentResolver resolver = context.getContentResolver();
            Uri table = getMediaContentUri(directory, mimeType);
            String filePath = getFilePath(directory, fileName);
            Cursor cursor = resolver.query(table, new String[]{MediaStore.Files.FileColumns._ID}, MediaStore.Files.FileColumns.DATA + "=?", new String[]{filePath}, "title ASC");
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    String mediaId = cursor.getString(cursor.getColumnIndex(MediaStore.Files.FileColumns._ID));
                    responseId = Long.parseLong(mediaId);
                }
            }
        } catch (Exception e) {
            Log.e("DeviceFilesTask", "getFileIdFromMediaStore" + e);
        }
        return responseId;
    }

    /**
     * Opens the file through its MediaStore uri, built from the stored mediaId or a path lookup.
     * Any exception falls back to a plain FileInputStream on the path, which itself returns null
     * on failure.
     */
    public InputStream getInputStreamAboveAndroidQ(Context context, File srcFile, JSONObject deviceFileData) {
        try {
            String srcDirectory = deviceFileData.getString("directory");
            String srcMimeType = deviceFileData.getString("mimeType");
            String srcFileName = deviceFileData.getString("name");
            Long mediaId;
            if (deviceFileData.has("mediaId")) {
                mediaId = deviceFileData.getLong("mediaId");
            } else {
                mediaId = getMediaId(context, srcFileName, srcDirectory, srcMimeType);
            }

            Uri inUri = null;
            if (mediaId != null) {
                inUri = ContentUris.withAppendedId(getMediaContentUri(srcDirectory, srcMimeType), mediaId);
            }
            return context.getContentResolver().openInputStream(inUri);

        } catch (Exception e) {
            Log.e("DeviceFilesTask", "getInputStreamAboveAndroidQ: ", e);
            return getInputStream(srcFile);
        }
    }

    private InputStream getInputStream(File srcFile) {
        try {
            return new FileInputStream(srcFile);
        } catch (Exception e) {
            Log.e("DeviceFilesTask", "getInputStream: ", e);
            return null;
        }
    }

    /**
     * Opens a file uri for the target path through the content resolver; errors give null, which
     * makes the following copyStream fail.
     */
    private OutputStream getOutputStream(Context context, JSONObject deviceFile) {
        try {
            String deviceFileDirectory = deviceFile.getString("directory");
            String deviceFileName = deviceFile.getString("name");
            File file = new File(getFilePath(deviceFileDirectory, deviceFileName));
            Uri uri = Uri.fromFile(file);
            Log.v("DeviceFilesTask", "getOutputStream: directory=" + deviceFileDirectory + " ,fileName:" + deviceFileName);
            return context.getContentResolver().openOutputStream(uri);
        } catch (Exception e) {
            Log.e("DeviceFilesTask", "getOutputStream: ", e);
            return null;
        }
    }

    /**
     * Inserts a MediaStore row with the entry's name, mimeType and public folder as relative path,
     * then opens a stream to it. The new row's id is written into deviceFile as mediaId, changing
     * the caller's object. A null insert result throws, as do missing fields, so callers must
     * handle the exception.
     */
    private OutputStream getOutputStreamAboveAndroidQ(Context context, JSONObject deviceFile) throws Exception {
        String deviceFileDirectory = deviceFile.getString("directory");
        String deviceFileName = deviceFile.getString("name");
        String deviceFileMimeType = deviceFile.getString("mimeType");
        Log.v("DeviceFilesTask", "getOutputStreamAboveAndroidQ: directory:" + deviceFileDirectory + ", fileName:" + deviceFileName + ", mimeType:" + deviceFileMimeType);
        ContentResolver resolver = context.getContentResolver();
        ContentValues valueDetails = new ContentValues();
        valueDetails.put(MediaStore.MediaColumns.DISPLAY_NAME, deviceFileName);
        valueDetails.put(MediaStore.MediaColumns.MIME_TYPE, deviceFileMimeType);
        valueDetails.put(MediaStore.MediaColumns.RELATIVE_PATH, getPublicDirectoryType(deviceFileDirectory));
        Uri outputUri = resolver.insert(getMediaContentUri(deviceFileDirectory, deviceFileMimeType), valueDetails);
        if (outputUri != null) {
            long mediaId = ContentUris.parseId(outputUri);
            deviceFile.put("mediaId", mediaId);
            Log.v("DeviceFilesTask", "getOutputStreamAboveAndroidQ: mediaId=" + mediaId);
            return resolver.openOutputStream(outputUri);
        } else {
            throw new Exception("getOutputStreamAboveAndroidQ: resolver.insert returns null");
        }
    }


    /**
     * Picks the MediaStore table on the external volume from the directory name: Music to audio,
     * Movies to video, Pictures to images, and any other name or null to the generic files table.
     */
    private Uri getMediaContentUri(String deviceFileDirectory, String mimeType) {
        Uri outputUri = null;
        if (deviceFileDirectory != null) {
            if (deviceFileDirectory.equals(musicDir)) {
                outputUri = MediaStore.Audio.Media.getContentUri("external");
            } else if (deviceFileDirectory.equals(moviesDir)) {
                outputUri = MediaStore.Video.Media.getContentUri("external");
            } else if (deviceFileDirectory.equals(picturesDir)) {
                outputUri = MediaStore.Images.Media.getContentUri("external");
            } else {
                outputUri = MediaStore.Files.getContentUri("external");
            }
        } else {
            outputUri = MediaStore.Files.getContentUri("external");
        }
        return outputUri;
    }

    /**
     * Runs before adds and updates. Each stored entry is removed through removeDeviceFile when its
     * id left the policy, its file no longer exists, its signature differs from the policy's, or
     * the file's MD5 differs from its signature. Returns a copy of the map without those ids;
     * removing from the copy while iterating the original keeps the loop from modifying the map it
     * walks.
     */
    private HashMap<String, JSONObject> removeStaleFiles(Context context, HashMap<String, JSONObject> currentFiles,
                                                         HashMap<String, JSONObject> policyFiles, PrefManager prefs) {
        HashMap<String, JSONObject> currentFilesCopy = new HashMap<>(currentFiles);
        for (Map.Entry<String, JSONObject> current : currentFiles.entrySet()) {
            String currentDeviceFileId = current.getKey();
            JSONObject currentDeviceFile = current.getValue();
            if (!policyFiles.containsKey(currentDeviceFileId)) {
                Log.v("DeviceFilesTask", "deleted device file: " + currentDeviceFile);
                removeDeviceFile(context, currentDeviceFile, prefs);
                currentFilesCopy.remove(currentDeviceFileId);

            } else {
                File srcFileStorage = getFile(currentDeviceFile);
                //When manually file deleted from File Manager then remove the config
                if (srcFileStorage == null || !srcFileStorage.exists()) {
                    Log.v("DeviceFilesTask", "manually deleted device file: " + currentDeviceFile);
                    removeDeviceFile(context, currentDeviceFile, prefs);
                    prefs.mergeDeviceFile(currentDeviceFile);
                    currentFilesCopy.remove(currentDeviceFileId);

                } else {
                    JSONObject matchingPolicyDeviceFile = policyFiles.get(currentDeviceFileId);
                    // A changed signature drops the entry here, so manageUpdateAndAddOperations no
                    // longer finds the id and downloads the new version. For example, with "a1"
                    // stored and "b2" in the policy, the file is deleted, the id leaves the
                    // returned map, and addDeviceFile fetches it again.
                    if (!checkFileSignatures(currentDeviceFile, matchingPolicyDeviceFile)) {
                        Log.v("DeviceFilesTask", "signatures of configs doesn't match: " + currentDeviceFile);
                        removeDeviceFile(context, currentDeviceFile, prefs);
                        currentFilesCopy.remove(currentDeviceFileId);

                    } else {
                        if (!checkFileMatchesSignature(context, srcFileStorage, currentDeviceFile)) {
                            Log.v("DeviceFilesTask", "signatures of current file and config doesn't match (file updated manually): " + currentDeviceFile);
                            removeDeviceFile(context, currentDeviceFile, prefs);
                            currentFilesCopy.remove(currentDeviceFileId);

                        }
                    }
                }
            }
        }
        return currentFilesCopy;
    }

    /**
     * Walks the policy map: ids missing from the filtered current map are downloaded, and the rest
     * go to updateDeviceFileIfNeeded for moves or renames.
     */
    private void manageUpdateAndAddOperations(Context context, HashMap<String, JSONObject> policyFiles,
                                              HashMap<String, JSONObject> currentFiles, PrefManager prefs) {
        for (Map.Entry<String, JSONObject> policy : policyFiles.entrySet()) {
            String policyDeviceFileId = policy.getKey();
            JSONObject policyDeviceFile = policy.getValue();
            if (!currentFiles.containsKey(policyDeviceFileId)) {
                Log.v("DeviceFilesTask", "manageUpdateAndAddOperations: new config, " + policyDeviceFileId);
                addDeviceFile(context, policyDeviceFile, prefs);
            } else {
                JSONObject matchingCurrentDeviceFile = currentFiles.get(policyDeviceFileId);
                updateDeviceFileIfNeeded(context, policyDeviceFile, matchingCurrentDeviceFile, prefs);
            }
        }
    }

    /**
     * Deletes the stored file when its path can be built, then passes the entry to mergeDeviceFile
     * whether or not the delete succeeded; exceptions are logged and swallowed.
     */
    private void removeDeviceFile(Context context, JSONObject deviceFile, PrefManager prefs) {
        try {
            File fileToDelete = getFile(deviceFile);
            if (fileToDelete != null) {
                deleteFile(context, deviceFile);
            }
            //Delete file from currentDeviceFile preference
            prefs.mergeDeviceFile(deviceFile);
            Log.v("DeviceFilesTask", "Removed device file: " + fileToDelete.getName());
        } catch (Exception e) {
            Log.e("DeviceFilesTask", "removeDeviceFile: ", e);
        }
    }

    /**
     * Expects params in the order Context, PrefManager, JSONArray of policy entries. The removal
     * pass finishes before adds and updates so stale or changed files are gone before their
     * replacements are written. Any exception is passed to Util.reportExceptionToAcra and returns
     * false; running stays true until onPostExecute.
     */
    @Override
    protected Boolean doInBackground(Object... params) {
        running = true;
        Context context = (Context) params[0];
        try {
            PrefManager prefs = (PrefManager) params[1];
            JSONArray deviceFiles = (JSONArray) params[2];
            JSONArray currentDeviceFiles = prefs.getDeviceFiles();

            fileClient = new DeviceFileDownloadClient(context);
            HashMap<String, JSONObject> policyDeviceFiles = parseDeviceFiles(deviceFiles);
            HashMap<String, JSONObject> currentDeviceFiles2 = parseDeviceFiles(currentDeviceFiles);
            Log.v("DeviceFilesTask", "policy device files: " + deviceFiles);
            Log.v("DeviceFilesTask", "current device files: " + currentDeviceFiles);

            HashMap<String, JSONObject> filesAfterRemoveOperation = removeStaleFiles(context, currentDeviceFiles2, policyDeviceFiles, prefs);
            manageUpdateAndAddOperations(context, policyDeviceFiles, filesAfterRemoveOperation, prefs);
            return true;
        } catch (Exception e) {
            Util.reportExceptionToAcra(e, context);
            Log.e("DeviceFilesTask", "DeviceFilesTask: ", e);
            return false;
        }
    }

    @Override
    protected void onPostExecute(Boolean isSuccess) {
        super.onPostExecute(isSuccess);
        running = false;
    }

    /**
     * Streams the file in 1024-byte chunks into an MD5 digest and returns it as 32 hex characters,
     * or null if the file cannot be opened or read; the stream, when opened, is closed in finally.
     */
    public String getMd5(Context context, File dstFile, JSONObject deviceFile) {
        InputStream is = null;
        try {
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                is = getInputStreamAboveAndroidQ(context, dstFile, deviceFile);
            } else {
                is = getInputStream(dstFile);
            }
            byte[] buffer = new byte[1024];
            MessageDigest complete = MessageDigest.getInstance("MD5");
            int numRead = 0;
            while (numRead != -1) {
                numRead = is.read(buffer);
                if (numRead > 0) {
                    complete.update(buffer, 0, numRead);
                }
            }
            byte[] md5Bytes = complete.digest();
            return toHexString(md5Bytes);
        } catch (Exception e) {
            Log.e("DeviceFilesTask", "getMd5: ", e);
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (Exception e) {
                    Log.e("DeviceFilesTask", "getMd5: ", e);
                }
            }
        }
        return null;
    }
}
