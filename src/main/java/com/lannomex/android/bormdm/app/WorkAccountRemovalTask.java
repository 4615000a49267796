/*
 * Runnable that registerWorkAccount posts to the main looper. It clears the no_modify_accounts
 * user restriction on Lollipop and later, then removes all Android for Work accounts and passes
 * the outcome to WorkAccountsRemovedHandler.
 */
package com.lannomex.android.bormdm.app;

import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.os.Build;

import com.google.android.apps.work.dpcsupport.AndroidForWorkAccountSupport;

class WorkAccountRemovalTask implements Runnable {
    final ComponentName adminComponent;
    /**
     * When true, the removal handler requests enterprise credentials after a successful removal.
     */
    final boolean logoutOnRemove;
    final AdminTimestampStore owner;
    final AndroidForWorkAccountSupport support;

    public void run() {
        DevicePolicyManager m = (DevicePolicyManager) this.owner.context.getSystemService("device_policy");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Cleared first because that restriction blocks changes to accounts.
            m.clearUserRestriction(this.adminComponent, "no_modify_accounts");
        }
        this.support.removeAllAndroidForWorkAccounts(new WorkAccountsRemovedHandler(this));
    }

    WorkAccountRemovalTask(AdminTimestampStore owner, ComponentName adminComponent, AndroidForWorkAccountSupport support, boolean logoutOnRemove) {
        this.owner = owner;
        this.adminComponent = adminComponent;
        this.support = support;
        this.logoutOnRemove = logoutOnRemove;
    }
}
