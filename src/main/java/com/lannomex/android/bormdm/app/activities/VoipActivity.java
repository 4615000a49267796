package com.lannomex.android.bormdm.app.activities;

import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import app.callsync.CallLogFragment;
import app.callsync.ContactsFragment;
import app.callsync.VoipManager;
import app.tabs.CompatTab;
import app.tabs.CompatTabHost;
import app.tabs.CompatTabListener;
import app.tabs.TabbedActivity;

import com.deskcenter.mobile.R;

/**
 * The calls screen: a call log tab and a contacts tab. Each tab's fragment is made the first time
 * the tab is selected, put into the content view under the tab's tag, and detached while another
 * tab is selected.
 */
public class VoipActivity extends TabbedActivity {

    private static final String TAG_CALL_LOG = "call_log";
    private static final String TAG_CONTACTS = "contacts";

    private CompatTab callLogTab;
    private CompatTab contactsTab;

    private final CompatTabListener tabListener = new CompatTabListener() {
        @Override
        public void onTabSelected(CompatTab tab, FragmentTransaction transaction) {
            Fragment fragment = tab.getFragment();
            if (fragment == null) {
                fragment = TAG_CALL_LOG.equals(tab.getTag()) ? new CallLogFragment() : new ContactsFragment();
                tab.setFragment(fragment);
                transaction.add(android.R.id.content, fragment, tab.getTag());
            } else {
                transaction.attach(fragment);
            }
        }

        @Override
        public void onTabUnselected(CompatTab tab, FragmentTransaction transaction) {
            if (tab.getFragment() != null) {
                transaction.detach(tab.getFragment());
            }
        }

        @Override
        public void onTabReselected(CompatTab tab, FragmentTransaction transaction) {
        }
    };

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        CompatTabHost tabHost = getTabManager();
        callLogTab = tabHost.newTab(TAG_CALL_LOG).setText(R.string.call_log).setListener(tabListener);
        contactsTab = tabHost.newTab(TAG_CONTACTS).setText(R.string.contacts).setListener(tabListener);
        tabHost.addTab(callLogTab);
        tabHost.addTab(contactsTab);

        VoipManager voipManager = new VoipManager(this);
        if (voipManager.getVoipServer(true) == null) {
            voipManager.showVoipUrlUndefinedAlert();
        }
    }

    /** Shows the call log and contacts again, e.g. after the contacts were fetched anew. */
    public void resetCallFragment() {
        Fragment callLog = callLogTab == null ? null : callLogTab.getFragment();
        if (callLog instanceof CallLogFragment && callLog.isAdded() && callLog.getView() != null) {
            ((CallLogFragment) callLog).rebuildList();
        }
        Fragment contacts = contactsTab == null ? null : contactsTab.getFragment();
        if (contacts instanceof ContactsFragment && contacts.isAdded() && contacts.getView() != null) {
            // false: the list is read from the store without starting another fetch.
            ((ContactsFragment) contacts).loadContacts(false);
        }
    }
}
