/*
 * Keeps the device's installed certificates in step with what the server delivers, through
 * DevicePolicyManager calls made as the MdmDeviceAdmin component. syncCertificates turns each
 * delivered JSON entry into a CertificateBundle and installs it as a key pair or a CA certificate,
 * then removes every certificate recorded in PrefManager that was not confirmed in this pass.
 * syncScepCertificate does the same for one SCEP configuration: it enrolls a new key pair when the
 * store says renewal is needed, and removes stored SCEP key pairs whose ids were not kept.
 * PrefManager records what was installed, and the install helpers write to it only after the
 * platform call succeeds.
 */
package certificates;

import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.os.Build;

import com.lannomex.android.bormdm.app.AppLogger;
import com.lannomex.android.bormdm.app.MdmDeviceAdmin;
import com.lannomex.android.bormdm.app.PrefManager;
import com.lannomex.android.bormdm.app.Util;
import com.lannomex.android.bormdm.app.crypto.CertificateBundle;
import com.lannomex.android.bormdm.app.scep.ScepClient;
import com.lannomex.android.bormdm.app.scep.ScepConfigClient;
import com.google.gson.JsonElement;

import java.security.cert.Certificate;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class CertificateInstaller {
    private final String tag = CertificateInstaller.class.getSimpleName();

    protected final Context context;
    protected PrefManager store;
    /**
     * Admin receiver that every DevicePolicyManager call below acts as.
     */
    protected ComponentName adminComponent;
    protected DevicePolicyManager devicePolicyManager;

    public CertificateInstaller(Context ctx) {
        context = ctx;
        store = new PrefManager(context);
        adminComponent = new ComponentName(context, MdmDeviceAdmin.class);
        devicePolicyManager = Util.getDevicePolicyManagerInstance(context, Util.InstanceType.CHILD);
    }

    /**
     * Returns true only on Lollipop or later when the platform accepts the key pair. On success
     * the alias is recorded so a later sync can remove it under the same name. Below Lollipop it
     * returns false without logging.
     */
    private boolean installIdentityCertificate(CertificateBundle bundle, String certificateName) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            boolean success = devicePolicyManager.installKeyPair(adminComponent, bundle.parsePrivateKey(), bundle.parseCaCertificate(), certificateName);
            if (success) {
                store.addToIdentityCertificates(certificateName);
                return true;
            } else {
                AppLogger.logError(tag, "addNewCertificate: Error at adding Identity certificate");
            }
        }

        return false;
    }

    /**
     * Installs the bundle's public key text, as bytes, as a CA certificate and returns true on
     * success.
     */
    private boolean installTrustCertificate(CertificateBundle bundle) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // A certificate that is already installed counts as success and leaves the store entry
            // as it was.
            if (devicePolicyManager.hasCaCertInstalled(adminComponent, bundle.getPublicKey().getBytes())) {
                return true;
            }

            boolean success = devicePolicyManager.installCaCert(adminComponent, bundle.getPublicKey().getBytes());

            if (success) {
                store.addTrustedCertificate(bundle.getPublicKey());
                return true;
            } else {
                AppLogger.logError(tag, "addNewCertificate: Error at adding Trust certificate");
            }
        }

        return false;
    }

    /**
     * The two stored lists act as removal candidates: each entry installed in this pass is taken
     * out, and whatever remains is uninstalled. With null input nothing is kept, so every recorded
     * certificate is removed on Android N or later. For example, if the store holds identity names
     * A and B and only A installs, B's key pair is removed.
     */
    public void syncCertificates(List<String> certificateStrings) {
        try {
            List<String> oldIdentityCertificates = store.getIdentityCertificates();
            List<String> oldTrustCertificates = store.getTrustedCertificates();

            if (certificateStrings != null) {
                for (String contentJsonString : certificateStrings) {
                    try {
                        // A malformed entry only skips that entry, and the loop continues with the
                        // next one.
                        final JSONObject contentJson = new JSONObject(contentJsonString);

                        // certificateData is required, and a missing value throws JSONException.
                        // The private key and the name default to empty.
                        String publicKey = contentJson.getString("certificateData");
                        String privateKey = contentJson.optString("certificateDataPrivate", "");
                        String certificateName = contentJson.optString("name", "");

                        CertificateBundle bundle = new CertificateBundle(publicKey, privateKey);

                        // Bundles that match neither branch are not installed, so their old
                        // entries stay candidates for removal.
                        if (bundle.isIdentityComplete()) {
                            if (installIdentityCertificate(bundle, certificateName)) {
                                // Identity entries are matched by alias and trust entries by
                                // public key string, the same keys the install helpers store.
                                oldIdentityCertificates.remove(certificateName);
                            }
                        } else if (bundle.isPendingCreation()) {
                            if (installTrustCertificate(bundle)) {
                                oldTrustCertificates.remove(publicKey);
                            }
                        }
                    } catch (JSONException e) {
                        AppLogger.logError(tag, "addNewCertificate: JSON parse error");
                    }
                }
            }

            // Certificates no longer delivered are removed from the device
            for (String oldIdentityCertificate : oldIdentityCertificates) {
                // Below Android N removal is skipped and the store entry stays, so it is a
                // candidate again on the next sync.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    devicePolicyManager.removeKeyPair(adminComponent, oldIdentityCertificate);
                    store.removeFromIdentityCertificates(oldIdentityCertificate);
                }
            }

            for (String oldTrustCertificate : oldTrustCertificates) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    devicePolicyManager.uninstallCaCert(adminComponent, oldTrustCertificate.getBytes());
                    store.removeTrustedCertificate(oldTrustCertificate);
                }
            }

        } catch (Exception ex) {
            AppLogger.logException(tag, "addNewCertificate: ", ex);
        }
    }

    /**
     * The device managers hand the "deviceCertificates" list on under these names
     * (DeviceManager.setBlockedUrls, reached through addBlockedUrls).
     */
    public void setBlockedUrls(List<String> certificateStrings) {
        syncCertificates(certificateStrings);
    }

    public void applyBlockedUrls(List<String> certificateStrings) {
        syncCertificates(certificateStrings);
    }

    /**
     * The device managers hand the "scepConfiguration" string on under these names
     * (DeviceManager.setDeviceOwnerName, and SamsungDeviceManager.setStringRestriction).
     */
    public void setDeviceOwnerName(String scepConfJson) {
        syncScepCertificate(scepConfJson);
    }

    public void applyDeviceOwnerName(String scepConfJson) {
        syncScepCertificate(scepConfJson);
    }

    public void applyStringRestriction(String scepConfJson) {
        syncScepCertificate(scepConfJson);
    }

    /**
     * ids starts as every stored SCEP id. The current config's id leaves the set when no renewal
     * is needed or enrollment installs successfully. Each id left over is removed afterwards. With
     * a null or empty config, or on Lollipop or lower, all stored SCEP certificates are removed.
     */
    public void syncScepCertificate(String scepConfJson) {
        // Copied into a new set so removals here leave the store's collection as it is.
        Set<String> ids = new HashSet<>(store.getScepIds());

        if (scepConfJson != null && !scepConfJson.isEmpty() && Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP) {
            try {
                JSONObject obj = new JSONObject(scepConfJson);
                String scepId = obj.getString("_id");

                boolean scepRenewal = store.isScepRenewalRequired(scepId + "_policy", obj);

                if (scepRenewal) {
                    ScepConfigClient scepClient = new ScepConfigClient(context);
                    JsonElement jsonElement = scepClient.getNewPolicy(scepId);
                    // The Gson result is turned into org.json so the same getString calls apply.
                    JSONObject scepConfig = new JSONObject(jsonElement.toString());

                    String certificateHostUrl = scepConfig.getString("hostUrl");
                    String name = scepConfig.getString("name");
                    String organization = scepConfig.getString("organization");
                    String commonName = scepConfig.getString("commonName");
                    String challengePassword = scepConfig.optString("challengePassword", "");

                    // With no challenge password no enrollment is tried, and the id stays in ids,
                    // so its earlier certificate is removed below.
                    if (!challengePassword.equals("")) {
                        ScepClient scepDataClient = new ScepClient(certificateHostUrl, organization, commonName, challengePassword);
                        Certificate certificate = scepDataClient.getCertificate();

                        if (certificate != null) {
                            // The key pair generated by ScepClient is installed with the issued
                            // certificate under the policy name. Saving the policy under the
                            // _policy key lets the removal loop find that alias later.
                            if (devicePolicyManager.installKeyPair(adminComponent, scepDataClient.getPrivateKey(), certificate, name)) {
                                store.saveScepCertificate(scepId + "_policy", scepConfig);
                                store.addScepId(scepId);
                                ids.remove(scepId);
                            }
                        }
                    }
                } else {
                    ids.remove(scepId);
                }
            } catch (JSONException e) {
                AppLogger.logException(tag, "Invalid JSON in setScepCertificate", e);
            } catch (Exception e) {
                AppLogger.logError(tag, "Unexpected error: " + e.getMessage());
            }
        }

        // Stored SCEP certificates that were not kept above are removed
        for (String scepId : ids) {
            // The alias to remove comes from the saved policy's name, or is empty when absent.
            String scepCertificateJsonString = store.getScepCertificate(scepId + "_policy");
            try {
                JSONObject scepCertificate = new JSONObject(scepCertificateJsonString);

                // Below Android N the key pair stays installed but the store entry is still
                // removed.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    String name = scepCertificate.optString("name", "");
                    devicePolicyManager.removeKeyPair(adminComponent, name);
                }

                store.removeScepCertificate(scepId);
            } catch (JSONException e) {
                e.printStackTrace();
                AppLogger.logException(tag, "Invalid JSON in removeScepCertificate", e);
            }
        }
    }

}
