/*
 * Adds three device-owner overrides on top of the kiosk policy. Two toggle a user restriction
 * (wallpaper change and data roaming) through DevicePolicyManager. The third copies contacts from
 * the secondary source into the primary one, then deletes the primary contacts that existed before
 * the copy. Failures are logged, and only the wallpaper method reports them, by returning false.
 */
package app.devicepolicy;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.UserManager;

import com.lannomex.android.bormdm.app.AppLogger;
import com.lannomex.android.bormdm.app.Util;
import com.lannomex.android.bormdm.app.management.NotSupportedException;

import app.contacts.sync.ContactManager;
import report.Note;
import report.ReportData;

import java.util.ArrayList;

@TargetApi(24)
public class RestrictionPolicy2 extends KioskPolicy {

    private String logTag5=RestrictionPolicy2.class.getSimpleName();
    /**
     * Created on first use by the contact copy and reused after that; it stays null until then.
     */
    protected ContactManager contactManager;

     public RestrictionPolicy2(Context appContext) {
        super(appContext);
    }


    @Override
    public boolean setUserAddDisabled(boolean allowWallpaperChange, Util.InstanceType type) throws NotSupportedException {
        try {
            // true clears DISALLOW_SET_WALLPAPER and false adds it. A SecurityException falls
            // through to return false.
            if (allowWallpaperChange)
                devicePolicyManager.clearUserRestriction(adminComponent, UserManager.DISALLOW_SET_WALLPAPER);
            else devicePolicyManager.addUserRestriction(adminComponent, UserManager.DISALLOW_SET_WALLPAPER);
            return true;
        } catch (SecurityException e) {
            AppLogger.warn(logTag5, "SecurityException at allowWallpaperChange: " + e.getMessage());
        } catch (Exception e) {
            AppLogger.warn(logTag5, "Exception at allowWallpaperChange: " + e.getMessage());
            return false;
        }

        return false;
    }

    @Override
    public void setOverrideApnsDisabled(boolean allowContactWrite, Util.InstanceType type) {
        // A false argument does nothing, so contacts are neither copied nor removed.
        if (allowContactWrite) {
            try {
                ArrayList<ReportData> reportDataList = new ArrayList<>();
                if (contactManager == null)
                    contactManager = new ContactManager(context);
                reportDataList = contactManager.readSecondaryContacts(context);
                // Nothing is written or deleted when there are no secondary contacts.
                if (reportDataList.isEmpty())
                    return;
                // The primary contacts are read first; their event ids are deleted only after the
                // secondary contacts were written.
                ArrayList<ReportData> primaryContacts = new ArrayList<>(contactManager.readPrimaryContacts(context).values());
                contactManager.writeContacts(context, reportDataList);
                for (ReportData contact : primaryContacts) {
                    for (Note contactId : contact.getEvents()) {
                        // Each event text of a pre-existing primary contact is used as the id to
                        // delete, under that contact's user. An exception partway through leaves
                        // the contacts deleted so far removed and the rest kept.
                        ContactManager.deleteContact(context, contactId.getText(), contact.getUser());
                    }
                }
            } catch (SecurityException e) {
                AppLogger.warn(logTag5, "SecurityException at setAllowWorkProfileContactsMigratingToPrimaryProfile: " + e.getMessage());
            } catch (Exception e) {
                AppLogger.warn(logTag5, "Exception at setAllowWorkProfileContactsMigratingToPrimaryProfile: " + e.getMessage());
            }
        }
    }

    @Override
    public void setCameraLocked(boolean allowDataRoaming, Util.InstanceType type) throws NotSupportedException {
        try {
            // true clears DISALLOW_DATA_ROAMING and false adds it. With no return value, a failure
            // shows only in the log.
            if (allowDataRoaming)
                devicePolicyManager.clearUserRestriction(adminComponent, UserManager.DISALLOW_DATA_ROAMING);
            else devicePolicyManager.addUserRestriction(adminComponent, UserManager.DISALLOW_DATA_ROAMING);
        } catch (SecurityException e) {
            AppLogger.warn(logTag5, "SecurityException at allowDataRoaming: " + e.getMessage());
        } catch (Exception e) {
            AppLogger.warn(logTag5, "Exception at allowDataRoaming: " + e.getMessage());
        }
    }


}
