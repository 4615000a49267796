package com.lannomex.android.bormdm.app.activities;

import static com.lannomex.android.bormdm.app.activities.EnrollmentActivityTest.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.deskcenter.mobile.R;
import com.lannomex.android.bormdm.app.PrefManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import agreement.AgreementManager;
import server.ManagementServer;

@RunWith(RobolectricTestRunner.class)
public class AgreementActivityTest {

    private final ManagementServer server = new ManagementServer();

    @After
    public void stop() throws Exception {
        server.stop();
    }

    @Test
    public void termsShownAtLoginAndSignedWithTheEnrollment() throws Exception {
        server.answer("POST /auth/signin", "{\"user\":{\"username\":\"anna\"},\"token\":\"jwt\",\"noUserToken\":\"nut\","
                + "\"agreementId\":\"agr-1\",\"agreementPath\":\"agreements/terms.pdf\",\"agreementName\":\"Terms of use\"}")
                .answer("POST /devices", "{\"status\":\"success\",\"data\":\"{}\"}");
        String url = server.start();
        EnrollmentActivity login = EnrollmentActivityTest.login(url, "anna", "secret");
        await(() -> login.findViewById(R.id.enrollmentAgreementLayout).getVisibility() == View.VISIBLE);
        assertEquals(1, server.received().size());
        String name = ((TextView) login.findViewById(R.id.enrollmentAgreementNameTextView)).getText().toString();
        assertTrue(name, name.contains("Terms of use"));

        login.findViewById(R.id.enrollmentAgreementShowButton).performClick();
        Intent show = Shadows.shadowOf(login).getNextStartedActivity();
        AgreementActivity terms = Robolectric.buildActivity(AgreementActivity.class, show).setup().get();
        String loaded = Shadows.shadowOf((WebView) terms.findViewById(R.id.webView1)).getLastLoadedUrl();
        assertTrue(loaded, loaded.endsWith(url + "/agreements/terms.pdf"));

        login.findViewById(R.id.enrollmentAgreementAcceptButton).performClick();
        await(() -> server.received().size() >= 2);
        ManagementServer.Received enroll = server.received().get(1);
        assertEquals("/devices", enroll.path);
        assertTrue(enroll.body, enroll.body.contains("agr-1"));
    }

    @Test
    public void agreementAskedLaterIsSignedAndKeptUntilTheServerTakesIt() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        PrefManager prefs = new PrefManager(context);
        prefs.setServerUrl(server.answer("GET /agreements/check", "{\"_id\":\"agr-2\",\"name\":\"Policy\",\"path\":\"p.pdf\"}").start());
        prefs.setJwtToken("jwt");
        AgreementManager manager = new AgreementManager(context);
        manager.checkAgreement();
        assertEquals("agr-2", prefs.getAgreementToBeSigned());

        manager.signAgreement();  // the server does not answer /sign: kept for a later send
        assertEquals("agr-2", prefs.getAgreementId());
        assertFalse(prefs.isAgreementSentToServer());

        server.answer("GET /agreements/agr-2/sign", "{\"status\":\"success\"}");
        manager.retrySend();
        assertNull(prefs.getAgreementToBeSigned());
        assertTrue(prefs.isAgreementSentToServer());
        assertEquals("/agreements/agr-2/sign", server.received().get(server.received().size() - 1).path);
    }

    @Test
    public void aNewAgreementAfterAFailedSendWaitsForTheUsersSignature() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        PrefManager prefs = new PrefManager(context);
        prefs.setServerUrl(server.answer("GET /agreements/check", "{\"_id\":\"agr-2\",\"name\":\"Policy\",\"path\":\"p.pdf\"}").start());
        prefs.setJwtToken("jwt");
        AgreementManager manager = new AgreementManager(context);
        manager.checkAgreement();
        manager.signAgreement();  // the server does not answer /sign
        assertFalse(prefs.isAgreementSentToServer());

        server.answer("GET /agreements/check", "{\"_id\":\"agr-3\",\"name\":\"Policy 2\",\"path\":\"p2.pdf\"}")
                .answer("GET /agreements/agr-3/sign", "{\"status\":\"success\"}");
        manager.checkAgreement();
        manager.retrySend();
        assertEquals("agr-3", prefs.getAgreementToBeSigned());
        assertEquals("/agreements/check", server.received().get(server.received().size() - 1).path);
    }
}
