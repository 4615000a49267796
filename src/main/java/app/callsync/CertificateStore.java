/*
 * Keeps the client certificate, key and CA file in a fixed fs folder on external storage and
 * installs them from a zip archive. installArchive empties that folder, moves the archive into it,
 * extracts the entries beside it and deletes the archive, leaving the folder with only what the
 * archive held. hasCertificates reports whether all three expected files exist.
 * downloadCertificates starts a background CertificateDownloader, which ends by calling
 * installArchive.
 */
package app.callsync;

import android.content.Context;
import android.os.Environment;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class CertificateStore {

    public static final String caPemPath = Environment.getExternalStorageDirectory() + "/fs/ca.pem";
    public static final String clientCertPath = Environment.getExternalStorageDirectory() + "/fs/client.cer";
    public static final String clientKeyPath = Environment.getExternalStorageDirectory() + "/fs/client.key";
    public static final String certDirectory = Environment.getExternalStorageDirectory() + "/fs";

    private void clearDirectory(final File directory) {
        if (directory.exists() && directory.isDirectory()) {
            // Only direct children are deleted, and listFiles is read only after the path is
            // confirmed to be a directory.
            for (final File file : directory.listFiles()) {
                file.delete();
            }
        }
    }

    private void recreateDirectory(final File directory) {
        clearDirectory(directory);
        // mkdir creates just the last level, so the external storage root must already exist.
        if (!directory.exists() || !directory.isDirectory()) {
            directory.mkdir();
        }
    }

    private boolean unzip(String path) {
        // Entries are extracted into the folder that holds the archive, which after installArchive
        // is certDirectory.
        String location = new File(path).getParent();
        try {
            FileInputStream fileInputStream = new FileInputStream(path);
            ZipInputStream zipInputStream = new ZipInputStream(new BufferedInputStream(fileInputStream));
            ZipEntry zipEntry;
            int size;
            byte[] buffer = new byte[1024];
            while ((zipEntry = zipInputStream.getNextEntry()) != null) {
                String fileName = zipEntry.getName();
                File unzippedFile = new File(location, fileName);
                // reject entries that would be written outside the target directory
                if (!unzippedFile.getCanonicalPath().startsWith(location)) {
                    throw new SecurityException("Traversal Vulnerability");
                }
                // Directory entries are created together with their parents; file entries are
                // written in 1 KB chunks until the entry's data ends.
                if (zipEntry.isDirectory()) {
                    unzippedFile.mkdirs();
                } else {
                    FileOutputStream fileOutputStream = new FileOutputStream(unzippedFile);
                    while ((size = zipInputStream.read(buffer)) != -1) {
                        fileOutputStream.write(buffer, 0, size);
                    }
                    fileOutputStream.close();
                    zipInputStream.closeEntry();
                }
            }
            zipInputStream.close();
            return true;
        } catch (IOException ex) {
            ex.printStackTrace();
        } catch (SecurityException ex) {
            ex.printStackTrace();
        }
        return false;
    }

    public boolean hasCertificates() {
        final File caPem = new File(caPemPath);
        final File clientCert = new File(clientCertPath);
        final File clientKey = new File(clientKeyPath);
        // All three files must be present, so a partial extraction reports false.
        return caPem.exists() && clientCert.exists() && clientKey.exists();
    }

    public void downloadCertificates(Context context) {
        new CertificateDownloader(context).startDownload();
    }

    public void installArchive(String filePath) {
        // A null or empty path leaves the current certificates untouched.
        if (filePath == null || filePath.isEmpty()) {
            return;
        }
        recreateDirectory(new File(certDirectory));
        final File zipFile = new File(filePath);
        final File destination = new File(certDirectory + "/" + zipFile.getName());
        // The archive is moved into the cleared folder so that unzip extracts there; it is deleted
        // afterwards, whatever unzip returns.
        zipFile.renameTo(destination);
        unzip(destination.getPath());
        destination.delete();
    }
}
