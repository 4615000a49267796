package com.lannomex.android.bormdm.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PrefManagerTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void aSettingIsReadBackThroughANewStoreOnTheSameContext() {
        new PrefManager(context).setServerUrl("http://127.0.0.1:8080");
        assertEquals("http://127.0.0.1:8080", new PrefManager(context).getServerUrl());
        assertEquals("http://127.0.0.1:8080", new PreferenceStore(context).getServerUrl());
    }

    @Test
    public void aJoinedNameReadsTheKeyThatTheOtherNameWrites() {
        PrefManager settings = new PrefManager(context);
        assertFalse(settings.isEnrolled());
        settings.setEnrollSuccess(true);
        assertTrue(new PrefManager(context).isEnrolled());
    }

    @Test
    public void perUserSettingsFollowTheUserName() {
        PrefManager settings = new PrefManager(context);
        settings.setUserName("alice");
        settings.setLastLogFileSendTime(42L);
        settings.setUserName("bob");
        assertEquals(0L, new PrefManager(context).getLastLogFileSendTime());
        settings.setUserName("alice");
        assertEquals(42L, new PrefManager(context).getLastLogFileSendTime());
    }
}
