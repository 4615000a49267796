package filesize;

import android.os.Build;

import java.io.File;
import java.nio.file.Files;

/**
 * Native symbolic link detection through java.nio.file, which Android has from API 26 on.
 */
final class SymlinkSupport {

    private SymlinkSupport() {
    }

    static boolean isAvailable() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O;
    }

    static boolean isSymlink(File file) {
        return Files.isSymbolicLink(file.toPath());
    }
}
