/*
 * Receives the outcome of removing all work accounts. Success clears the Play-account-added flag
 * and, when the task asked for it, requests enterprise credentials; failure is only logged.
 */
package com.lannomex.android.bormdm.app;

import enrollment.EnrollmentClient;
import com.google.android.apps.work.dpcsupport.WorkAccountsRemovedCallback;

class WorkAccountsRemovedHandler extends WorkAccountsRemovedCallback {
    final WorkAccountRemovalTask task;

    public void onSuccess() {
        // Reads owner.preferences directly, so it must be non-null; registerWorkAccount sets it
        // before scheduling the task.
        this.task.owner.preferences.setGooglePlayAccountAdded(false);
        AppLogger.info("AndroidHelper", "onSuccess: Removed Work Account");
        if (this.task.logoutOnRemove) {
            EnrollmentClient enrollmentClient = new EnrollmentClient(this.task.owner.context);
            enrollmentClient.getAndroidEnterpriseCredentials();
        }
    }

    WorkAccountsRemovedHandler(WorkAccountRemovalTask task) {
        this.task = task;
    }

    public void onFailure(WorkAccountsRemovedCallback.Error error) {
        AppLogger.error("AndroidHelper", "onFailure: Cannot Remove Work Account" + error);
    }
}
