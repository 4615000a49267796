/*
 * Keeps the locally stored agreement state in step with the server and with the device compliance
 * state. checkAgreement fetches the required agreement and, when its id differs from the stored
 * one, stores its id, path and name, shows a notification and marks the agreement unsigned for
 * compliance. signAgreement marks it signed, then sends the signature: success clears the stored
 * agreement, and failure sets the sent flag to false so retrySend sends it again later. Each
 * public method catches and logs its own exceptions.
 */
package agreement;

import android.content.Context;

import com.lannomex.android.bormdm.app.AndroidHelper;
import com.lannomex.android.bormdm.app.AppLogger;
import com.lannomex.android.bormdm.app.PrefManager;
import com.lannomex.android.bormdm.app.agreement.Agreement;
import app.policy2.PolicyManager;

public class AgreementManager {
    private Context context;
    private PrefManager preferences;
    private AgreementClient client;
    private AndroidHelper sessionStore;
    private PolicyManager notifier;

    public AgreementManager(Context context) {
        this.context = context;
        this.preferences = new PrefManager(context);
        this.client = new AgreementClient(context);
        this.sessionStore = new AndroidHelper(context);
        this.notifier = new PolicyManager(context);
    }

    public void checkAgreement() {
        try {
            if (client == null) {
                client = new AgreementClient(context);
            }
            // A null result, from a missing URL or a failed request, makes the get_id call throw;
            // the catch below logs it and no state changes.
            Agreement agreement = client.getAgreement();

            String id = agreement.get_id();
            if (id != null) {
                // Example: stored id A and server id B store B and reset compliance; server id A
                // again leaves everything as it is, so the notification is not shown twice.
                if (preferences.getAgreementId() == null || !preferences.getAgreementId().equals(id)) {
                    preferences.setAgreementToBeSigned(id);
                    // No signature of the new agreement is waiting to be sent.
                    preferences.setAgreementSentToServer(true);
                    preferences.setAgreementId(agreement.get_id());
                    preferences.setAgreementPath(agreement.getPath());
                    preferences.setAgreementName(agreement.getName());
                    sessionStore.showLicenseAgreementNotification(agreement.getName());
                    preferences.putComplianceValue("agreement_signed", false);
                    // Re-evaluates compliance right after the flag is set to false, so the
                    // unsigned agreement affects the device state at once.
                    notifier.applyComplianceState();
                }
            }
        } catch (Exception e) {
            AppLogger.error("AgreementManager", "checkAgreement: " + e.getMessage());
        }
    }

    /**
     * The daily check (AvailabilityChecker): asks the server which agreement it requires.
     */
    public void sendDeviceSnapshot() {
        checkAgreement();
    }

    /**
     * Sends again a signature that did not reach the server (signAgreement recorded the failed
     * send); nothing to do once it was delivered.
     */
    public void retrySend() {
        // The sent flag is false only after a failed send in signAgreement; checkAgreement and a
        // successful send set it back to true.
        if (!preferences.isAgreementSentToServer() && preferences.getAgreementId() != null) {
            signAgreement();
        }
    }

    public void signAgreement() {
        try {
            if (client == null) {
                client = new AgreementClient(context);
            }
            sessionStore.cancelLicenseNotification();
            // Compliance is marked signed before the server send, so a failed send still leaves
            // the device compliant locally while the signature waits for retrySend.
            preferences.putComplianceValue("agreement_signed", true);
            notifier.applyComplianceState();
            // send signature to server
            if (preferences.getAgreementId() != null) {
                if (client.signAgreement(preferences.getAgreementId())) {
                    //clear agreement preferences
                    preferences.setAgreementToBeSigned(null);
                    preferences.setAgreementId(null);
                    preferences.setAgreementPath(null);
                    preferences.setAgreementName(null);
                    preferences.setAgreementSentToServer(true);
                } else {
                    preferences.setAgreementSentToServer(false);
                }
            }
        } catch (Exception e) {
            AppLogger.error("AgreementManager", "signAgreement: " + e.getMessage());
        }
    }


}
