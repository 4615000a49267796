package com.lannomex.android.bormdm.app.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.ActionBar;
import android.app.Fragment;
import android.app.FragmentManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import app.callsync.CallLogFragment;
import app.callsync.ContactsFragment;

/** The tabs of app/tabs: VoipActivity's call log and contacts. */
@RunWith(RobolectricTestRunner.class)
public class VoipActivityTabsTest {

    @Test
    public void tabsSwitchTheirFragments() {
        BasicDashboardActivityTest.enrolled("http://127.0.0.1:9");
        VoipActivity activity = Robolectric.buildActivity(VoipActivity.class).setup().get();
        ActionBar bar = activity.getActionBar();
        assertEquals(2, bar.getTabCount());
        FragmentManager fragments = activity.getFragmentManager();
        fragments.executePendingTransactions();
        Fragment callLog = fragments.findFragmentByTag("call_log");
        assertTrue(callLog instanceof CallLogFragment);

        bar.selectTab(bar.getTabAt(1));
        fragments.executePendingTransactions();
        assertTrue(fragments.findFragmentByTag("contacts") instanceof ContactsFragment);
        assertTrue(callLog.isDetached());

        bar.selectTab(bar.getTabAt(0));
        fragments.executePendingTransactions();
        assertFalse(callLog.isDetached());
        assertTrue(fragments.findFragmentByTag("contacts").isDetached());
    }
}
