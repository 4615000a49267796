package app.devicestate;

import android.content.Context;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.Arrays;

/**
 * Writes log lines into files named "PREFIX.log" in the directory "logs-USER" of the app's files
 * directory. A file that has grown past the size limit is rotated to "PREFIX.TIME.log", and only
 * the newest rotated files up to the file count are kept. The upload task packs every file that
 * starts with "PREFIX.".
 */
public class GenericLogWriter {
    private final Context context;
    private final String userName;
    private final String prefix;
    private volatile int maxFileSizeKb;
    private volatile int maxFileCount;

    public GenericLogWriter(Context context, int maxFileSizeKb, int maxFileCount, String userName, String prefix) {
        this.context = context;
        this.maxFileSizeKb = maxFileSizeKb;
        this.maxFileCount = maxFileCount;
        this.userName = userName == null ? "" : userName;
        this.prefix = prefix;
    }

    public void setMaxFileSizeKb(Integer maxFileSizeKb) {
        this.maxFileSizeKb = maxFileSizeKb;
    }

    public void setMaxFileCount(Integer maxFileCount) {
        this.maxFileCount = maxFileCount;
    }

    public File getLogDirectory() throws IOException {
        File dir = new File(context.getFilesDir(), "logs-" + userName);
        if (!dir.isDirectory() && !dir.mkdirs()) {
            throw new IOException("Cannot create log directory " + dir);
        }
        return dir;
    }

    /** The file to append to; rotates it first when it has reached the size limit. */
    protected File getCurrentLogFile() throws IOException {
        File dir = getLogDirectory();
        File current = new File(dir, prefix + ".log");
        if (current.length() >= maxFileSizeKb * 1024L) {
            forceRotate(dir);
        }
        return current;
    }

    /** Closes the current file of {@code dir} so that the next line starts a new one. */
    public synchronized void forceRotate(File dir) {
        File current = new File(dir, prefix + ".log");
        if (current.length() > 0) {
            current.renameTo(new File(dir, prefix + "." + System.currentTimeMillis() + ".log"));
        }
        File[] rotated = dir.listFiles(new FilenameFilter() {
            @Override
            public boolean accept(File d, String name) {
                return name.startsWith(prefix + ".") && !name.equals(prefix + ".log");
            }
        });
        if (rotated == null) {
            return;
        }
        Arrays.sort(rotated);
        for (int i = 0; i < rotated.length - maxFileCount; i++) {
            rotated[i].delete();
        }
    }

    /** Deletes this writer's files, current and rotated. */
    public void deleteAllLogs() {
        try {
            File[] files = getLogDirectory().listFiles(new FilenameFilter() {
                @Override
                public boolean accept(File d, String name) {
                    return name.startsWith(prefix + ".");
                }
            });
            if (files != null) {
                for (File file : files) {
                    file.delete();
                }
            }
        } catch (IOException e) {
            android.util.Log.e("GenericLogWriter", "Cannot get logs directory", e);
        }
    }
}
