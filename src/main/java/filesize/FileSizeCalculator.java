package filesize;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;

/**
 * Computes directory sizes, skipping symbolic links.
 */
public class FileSizeCalculator {
    /**
     * Checks that the given {@code File} exists and is a directory.
     *
     * @param directory
     *            The {@code File} to check.
     * @throws IllegalArgumentException
     *             if the given {@code File} does not exist or is not a
     *             directory.
     */
    private static void checkDirectory(File directory) {
        if (!directory.exists()) {
            throw new IllegalArgumentException(directory + " does not exist");
        }
        if (!directory.isDirectory()) {
            throw new IllegalArgumentException(directory + " is not a directory");
        }
    }

    /**
     * Determines whether a file that does not exist itself is still listed in its
     * canonical parent directory, as happens with a broken symbolic link.
     *
     * @param file the file to check
     * @return {@code true} if the file is listed in its parent directory
     * @throws IOException if an I/O error occurred
     */
    private static boolean existsInParent(final File file) throws IOException
    {
        // A file that exists is never treated as a dangling link here.
        if (file.exists()) {
            return false;
        }

        // Resolving the canonical path first lets the parent listing be compared against the same
        // form of the path.
        final File canon = file.getCanonicalFile();
        final File parent = canon.getParentFile();

        if (parent == null || !parent.exists()) {
            return false;
        }

        // A missing file that still shows up in its parent listing behaves like a broken link.
        final File[] files = parent.listFiles(new FileFilter()
        {
            @Override
            public boolean accept(File pathname)
            {
                return pathname.equals(canon);
            }
        });

        return files != null && files.length > 0;
    }

    /**
     * Determines whether the given file is a symbolic link.
     *
     * @param file the file to check
     * @return {@code true} if the file is a symbolic link
     * @throws IOException if an I/O error occurred
     */
    public static boolean isSymlink(File file)
            throws IOException
    {
        // When native link detection is available, it is used, and the path comparison below is
        // skipped.
        if (SymlinkSupport.isAvailable()) {
            return SymlinkSupport.isSymlink(file);
        }

        if (file == null) {
            throw new NullPointerException("File must not be null");
        }
        // On Windows this fallback always reports false.
        if (isWindows()) {
            return false;
        }
        File fileInCanonicalDir;
        // Only the parent is canonicalized, so a link in the final path element is not resolved
        // away before the comparison.
        if (file.getParent() == null) {
            fileInCanonicalDir = file;
        } else {
            File canonicalDir = file.getParentFile().getCanonicalFile();
            fileInCanonicalDir = new File(canonicalDir, file.getName());
        }

        // If the canonical path differs from the absolute path, the last element resolves
        // elsewhere, so it is a link. For example, /a/link resolving to /a/target.
        if (fileInCanonicalDir.getCanonicalFile().equals(fileInCanonicalDir.getAbsoluteFile())) {
            return existsInParent(file);
        } else {
            return true;
        }
    }

    /**
     * Return the size of an item in the directory (file or directory). When you pass a symlink to a file or directory,
     * it will return the size of its target.
     *
     * @param file The file to analyze
     * @return the size of the item
     */
    private static long sizeOfItem(File file) {
        if (file.isDirectory()) {
            return sizeOfDirectory(file);
        } else {
            return file.length();
        }
    }

    /**
     * Counts the size of a directory recursively (sum of the length of all files).
     *
     * @param directory directory to inspect, must not be {@code null}
     * @return size of directory in bytes, 0 if the directory can't be listed, a negative number when the real total
     * is greater than {@link Long#MAX_VALUE}.
     * @throws NullPointerException if the directory is {@code null}
     */
    public static long sizeOf(File directory) {
        checkDirectory(directory);
        return sizeOfDirectory(directory);
    }

    /**
     * Counts the size of a directory recursively (sum of the length of all files).
     *
     * @param directory directory to inspect, must not be {@code null}
     * @return size of directory in bytes, 0 if the directory can't be listed, a negative number when the real total
     * is greater than {@link Long#MAX_VALUE}.
     * @throws NullPointerException if the directory is {@code null}
     */
    private static long sizeOfDirectory(File directory) {
        final File[] files = directory.listFiles();
        // A directory that cannot be listed counts as 0 bytes instead of failing.
        if (files == null) {  // null if the directory can't be listed
            return 0L;
        }
        long size = 0;

        for (final File file : files) {
            try {
                // Links are skipped so that their targets are not counted twice and link cycles
                // cannot recurse without end.
                if (!isSymlink(file)) {
                    size += sizeOfItem(file);
                    // A sum that passes Long.MAX_VALUE wraps to a negative value; the loop stops
                    // there, and the caller receives that negative value.
                    if (size < 0) {
                        break;
                    }
                }
            } catch (IOException ex) {
                // Files whose link status can't be resolved are skipped.
            }
        }

        return size;
    }

    /** The system separator character. */
    private static final char SEPARATOR_CHAR = File.separatorChar;

    private static boolean isWindows() {
        // Windows is detected by its backslash path separator.
        return SEPARATOR_CHAR == '\\';
    }
}
