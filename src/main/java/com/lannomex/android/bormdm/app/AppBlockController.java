/*
 * Adds and removes app packages on a block list that is kept in two places at once: the persisted
 * list in PrefManager and the in-memory set inside AppBlockService, which isAppBlocked reads.
 * blockApp starts AppBlockService and schedules its periodic check through Util before it records
 * the package. refreshBlocking reloads the in-memory set from the persisted list.
 */
package com.lannomex.android.bormdm.app;

import android.content.Context;
import android.content.Intent;

/**
 * Block specified apps from being launched
 */
public class AppBlockController {

    private final Context context;
    private final Intent blockIntent;
    private PrefManager settingsStore;
    private AdminTimestampStore serviceChecker;

    /**
     * The context is kept for starting and stopping the service, and blockIntent targets
     * AppBlockService and is reused for both calls.
     */
    public AppBlockController(Context context) {
        this.context = context;
        this.settingsStore = new PrefManager(context);
        this.blockIntent = new Intent(context, AppBlockService.class);
        this.serviceChecker = new AdminTimestampStore(context);
    }

    /**
     * Starts the blocking service if not already started and adds app to the block list
     *
     * @param packageName PackageName
     */
    public void blockApp(String packageName) {
        if (!serviceChecker.isServiceRunning(AppBlockService.class)) {
            startBlockService();
        }
        if (isBlockServiceRunning()) {
            Util.updateAppBlockPeriod(context);
        }
        // The in-memory set is the duplicate check, so a package already in it is not written to
        // the preferences again.
        if (!isAppBlocked(packageName)) {
            settingsStore.addToBlockList(packageName);
            AppBlockService.addBlockedApp(packageName);
        }
    }

    /**
     * Removes from block list and stops the blocking service when isBlockServiceRunning() holds
     *
     * @param packageName PackageName
     */
    public void unblockApp(String packageName) {
        // Both stores are changed only when the package is present in the in-memory set.
        if (isAppBlocked(packageName)) {
            AppBlockService.removeBlockedApp(packageName);
            settingsStore.removeFromBlockList(packageName);
        }
        if (isBlockServiceRunning()) {
            Util.stopAppBlocking();
            stopBlockService();
        }
    }

    public void refreshBlocking() {
        // Clearing first makes the in-memory set an exact copy of the persisted list and drops
        // entries that are no longer stored.
        AppBlockService.clearBlockedApps();
        AppBlockService.addBlockedApps(settingsStore.getAppBlockList());
        if (isBlockServiceRunning()) {
            Util.stopAppBlocking();
            stopBlockService();
        }
    }

    private void startBlockService() {
        context.startService(blockIntent);
    }

    private void stopBlockService() {
        context.stopService(blockIntent);
    }

    public boolean isBlockServiceRunning() {
        return AppBlockService.hasNoBlockedApps();
    }

    public boolean isAppBlocked(String packageName) {
        return AppBlockService.isBlocked(packageName);
    }
}
