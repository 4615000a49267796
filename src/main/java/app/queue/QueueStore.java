package app.queue;

import android.content.Context;

import com.lannomex.android.bormdm.app.AppLogger;
import com.lannomex.android.bormdm.app.LogQueue;
import com.lannomex.android.bormdm.app.PrefManager;
import com.lannomex.android.bormdm.app.QueueDatabase;
import com.lannomex.android.bormdm.app.Util;
import com.lannomex.android.bormdm.app.brisaro.BrisaRoItem;
import com.lannomex.android.bormdm.app.contacts.Contact;
import com.lannomex.android.bormdm.app.enrollment.AppInstalledUpdatedRequest;
import com.lannomex.android.bormdm.app.management.app.AppInfo;
import com.lannomex.android.bormdm.app.management.app.AppUsageDuration;
import com.lannomex.android.bormdm.app.management.email.Email;
import com.lannomex.android.bormdm.app.management.filesending.QueueFile;
import com.lannomex.android.bormdm.app.policy.Policy;
import com.lannomex.android.bormdm.app.policy.violation.ViolationAlarmRequest;
import com.lannomex.android.bormdm.app.pushmessage.PushMessage;
import com.lannomex.android.bormdm.app.pushmessage.WaitingCommand;
import com.lannomex.android.bormdm.app.pushmessage.result.PushResult;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class QueueStore {

    private Context context;
    private PrefManager prefs;
    /**
     * Suffixes that clearStaleQueues treats as clearable; commands.db and app_installed_updated.db
     * are absent, so those queues survive it.
     */
    private static final List<String> queueFileNames = Collections.unmodifiableList(Arrays.asList(
            "log_file.db",
            "debug_log_file.db",
            "app_backup_file.db",
            "push_message.db",
            "push_result.db",
            "policy.db",
            "app_info.db",
            "contacts.db",
            "app_restore.db",
            "email.db",
            "basic_mdm.db",
            "violations.db",
            "app_durations.db"
    ));

    /**
     * Databases live under the device-protected context, while preferences use the context passed
     * in.
     */
    public QueueStore(Context context) {
        this(Util.getDeviceProtectedContext(context), new PrefManager(context));
    }

    public QueueStore(Context context, PrefManager prefs) {
        this.context = context;
        this.prefs = prefs;
    }

    /**
     * For example, user "user1" and "policy.db" give "user1-policy.db"; a null user yields
     * "null-policy.db" through string concatenation.
     */
    private String join(String userName, String fileName) {
        return userName + "-" + fileName;
    }

    /**
     * Reads the user name on every call, so the name follows the current login.
     */
    private String databaseName(String fileName) {
        String userName = prefs.getUserName();
        return join(userName, fileName);
    }

    /**
     * Filters act as exemptions and win over the list: for "user1-policy.db", filters
     * {"policy.db"} give false while null filters give true. A name matching no listed suffix,
     * such as "user1-commands.db", gives false.
     */
    private boolean shouldClear(String name, String[] filters) {
        if (filters != null) {
            for (String filter : filters) {
                if (name.endsWith(filter))
                    return false;
            }
        }
        for (String ext : queueFileNames) {
            if (name.endsWith(ext))
                return true;
        }
        return false;
    }

    /**
     * Unlike shouldClear, a null filters array throws NullPointerException here.
     */
    private boolean matchesAny(String name, String[] filters) {
        for (String ext : filters) {
            if (name.endsWith(ext)) {
                return true;
            }
        }
        return false;
    }

    public void clearStaleQueues(String[] filters) {
        Context deContext = context;
        // The parent of a database path is the database directory, so this lists every file in it,
        // including files that are not queues, which the suffix checks then sort out.
        File dbDir = deContext.getDatabasePath("debug_log_file.db").getParentFile();
        File[] dbs = dbDir.listFiles();
        // listFiles returns null when the directory is missing or unreadable, and nothing is
        // cleared then.
        if (dbs == null)
            return;
        for (File db : dbs) {
            String name = db.getName();
            if (shouldClear(name, filters)) {
                clearQueue(name);
            }
        }
    }

    /**
     * Failures are logged and swallowed, so a scan continues past a file that cannot be cleared.
     */
    public void clearQueue(String name) {
        try {
            new QueueDatabase<>(context, name).clearQueue();
            AppLogger.info("QueueManager", name + " is cleared.");
        } catch (Exception e) {
            AppLogger.error("QueueManager", "Cannot clear " + name, e);
        }
    }

    /**
     * Clears every file ending with any filter, whether or not it is in the known list.
     */
    public void clearMatching(String[] filters) {
        Context deContext = context;
        File dbDir = deContext.getDatabasePath("debug_log_file.db").getParentFile();
        File[] dbs = dbDir.listFiles();
        if (dbs == null)
            return;
        for (File db : dbs) {
            String name = db.getName();
            if (matchesAny(name, filters)) {
                clearQueue(name);
            }
        }
    }

    public QueueDatabase<QueueFile> logFileQueue(String userName) {
        return new QueueDatabase<>(context, join(userName, "log_file.db"));
    }

    public QueueDatabase<QueueFile> debugLogQueue() {
        // Not prefixed with a user, so one debug log queue serves every user.
        return new QueueDatabase<>(context, "debug_log_file.db");
    }

    public QueueDatabase<PushResult> pushResultQueue(String userName) {
        return new QueueDatabase<>(context, join(userName, "push_result.db"));
    }

    public QueueDatabase<PushMessage> pushMessageQueueOf(String userName) {
        return new QueueDatabase<>(context, join(userName, "push_message.db"));
    }

    public QueueDatabase<WaitingCommand> waitingCommandQueue(String userName) {
        return new QueueDatabase<>(context, join(userName, "commands.db"));
    }

    /**
     * Same file as pushMessageQueueOf when that method is given the stored user name.
     */
    public QueueDatabase<PushMessage> pushMessageQueue() {
        return new QueueDatabase<>(context, databaseName("push_message.db"));
    }

    public QueueDatabase<Policy> policyQueue() {
        return new QueueDatabase<>(context, databaseName("policy.db"));
    }

    public QueueDatabase<AppInfo> appInfoQueue() {
        return new QueueDatabase<>(context, databaseName("app_info.db"));
    }


    public QueueDatabase<Contact> contactsQueue() {
        return new QueueDatabase<>(context, databaseName("contacts.db"));
    }

    public QueueDatabase<AppInstalledUpdatedRequest> appInstalledUpdatedQueue(String userName) {
        return new QueueDatabase<>(context, join(userName, "app_installed_updated.db"));
    }

    public QueueDatabase<Email> emailQueue() {
        return new QueueDatabase<>(context, databaseName("email.db"));
    }

    public QueueDatabase<BrisaRoItem> brisaRoQueue(String userName) {
        return new QueueDatabase<>(context, join(userName, "basic_mdm.db"));
    }

    /**
     * Violations use LogQueue rather than QueueDatabase, with the same user-prefixed naming.
     */
    public LogQueue<ViolationAlarmRequest> violationQueue(String userName) {
        return new LogQueue<>(context, join(userName, "violations.db"));
    }

    public QueueDatabase<AppUsageDuration> appUsageDurationQueue(String userName) {
        return new QueueDatabase<>(context, join(userName, "app_durations.db"));
    }
}
