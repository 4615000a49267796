/*
 * Turns JSON network descriptions into platform WifiConfiguration entries and keeps the set of
 * managed networks in step with the latest list. addConfigurations parses each entry and calls
 * applyConfiguration. That method looks up an existing configuration by quoted SSID, maps the
 * security type with parseEapMethod and fills the configuration through configureByType. It then
 * adds proxy, hidden-SSID and MAC randomization settings and adds or updates the network through
 * WifiManager. replaceNetworks then compares the SSIDs held in PreferenceStore with the ones just
 * applied and removes the rest from the device. Enterprise networks may enroll a client
 * certificate over SCEP along this path.
 */
package app.network;

import android.content.Context;
import android.net.ProxyInfo;
import android.net.Uri;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiEnterpriseConfig;
import android.net.wifi.WifiManager;
import android.os.Build;

import com.lannomex.android.bormdm.app.AppLogger;
import com.lannomex.android.bormdm.app.PreferenceStore;
import com.lannomex.android.bormdm.app.crypto.CertificateBundle;
import com.lannomex.android.bormdm.app.management.NotSupportedException;
import com.lannomex.android.bormdm.app.scep.ScepClient;
import com.lannomex.android.bormdm.app.scep.ScepConfigClient;
import com.google.gson.JsonElement;

import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings ("Java8CollectionRemoveIf")public class WifiConfigurator
{

    private final Context context;
    // Holds the list of managed SSIDs and the SCEP data keyed by policy identifier plus "_wifi".
    private PreferenceStore savedNetworkStore;
    private static final String TAG="z";

    public WifiConfigurator (Context context)
    {
        this.context = context;
        savedNetworkStore=new PreferenceStore(context);
    }

    // Matches against the platform's stored SSID, which is wrapped in double quotes, so ssid
    // Office matches a stored "Office" with quotes. When nothing matches, the configuration
    // returned still has a null SSID, and callers read that as not saved yet.
    private WifiConfiguration findConfiguredNetwork (String ssid, String securityType)
    {
        WifiManager manager = (WifiManager) context.getSystemService (Context.WIFI_SERVICE);
        List<WifiConfiguration> existingConfigs = manager.getConfiguredNetworks ();
        if (existingConfigs != null)
        {
            for (WifiConfiguration existingConfig : existingConfigs)
            {
                if (existingConfig != null)
                {
                    if (existingConfig.SSID != null && existingConfig.SSID.equals ("\"" + ssid + "\""))
                        return existingConfig;
                }
            }
        }

        return new WifiConfiguration(); //  if there isn't a saved network, then we create a new one
    }

    // Dispatches on the code from parseEapMethod: 0 is WEP, 10 is WPA/WPA2 PSK, 20 is open and 30
    // is enterprise. Any other code, including -1 for an unknown or empty name, gives null, and
    // applyConfiguration then stops without saving anything.
    private WifiConfiguration configureByType (WifiConfiguration conf, String ssid, String password, int eapMethod, int networkId, String certificates)
    {
        if (eapMethod == 0)
            return setWepConfig (conf, ssid, password, networkId);
        else if (eapMethod == 10) //WPA/WPA2 PSK
            return setPskConfig (conf, ssid, password, networkId);
        else if (eapMethod == 20) //Plain
            return setOpenConfig (conf, ssid, networkId);
        else if (eapMethod == 30) //  WPA/WPA2 Enterprise
            return setEapConfig (conf, ssid, password, networkId, certificates);


        return null;




    }

    // Returns the platform network id for the quoted SSID, or -1 when none is found. From Android
    // 12 (S) it sees only networks this app added, through getCallerConfiguredNetworks. Earlier
    // versions read getConfiguredNetworks, and from Android 10 (Q) on that branch also logs a
    // warning.
    private int getNetworkId (String ssid)
    {
        WifiManager wimanager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        List<WifiConfiguration> wificonfiguration;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
        {
            wificonfiguration = wimanager.getCallerConfiguredNetworks();
        }
        else
        {
            wificonfiguration = wimanager.getConfiguredNetworks();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
            {
                AppLogger.warn(TAG, "getNetworkId returned -1 because getConfiguredNetworks() is deprecated and returned empty list");
            }
        }
        if (wificonfiguration != null)
        {
            for (WifiConfiguration existingConfig : wificonfiguration)
            {
                if (existingConfig != null)
                {
                    if (existingConfig.SSID != null && existingConfig.SSID.equals ("\"" + ssid + "\""))
                        return existingConfig.networkId;
                }
            }
        }
                return -1;
    }

    private WifiConfiguration setOpenConfig (WifiConfiguration conf, String ssid, int networkId)
    {
        conf.SSID = "\"" + ssid + "\"";
        // A negative id leaves the configuration's own id alone. applyConfiguration always passes
        // -1, so an existing network keeps the id that updateNetwork needs.
        if (networkId >= 0) conf.networkId = networkId;
        return conf;
    }

    private ProxyInfo parseProxy (JSONObject wifiNetwork) throws JSONException
    {
        String proxyType = wifiNetwork.optString ("proxyType", "None");
        String proxyServer = wifiNetwork.optString ("proxyServer", "");
        int proxyServerPort = wifiNetwork.optInt ("proxyServerPort", -1);
        String proxyPACURL = wifiNetwork.optString ("proxyPACURL", "");

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
            return null;

        switch (proxyType)
        {
            case "Auto":
                if (!proxyPACURL.equals (""))
                    return ProxyInfo.buildPacProxy (Uri.parse (proxyPACURL));;
                break;
            case "Manual":
                if (proxyServerPort != -1 && !proxyServer.equals (""))
                {
                    List<String> exemptions = new ArrayList<> ();
                    // The exclusion list is optional; each element is read as a string and passed
                    // to the direct proxy.
                    if (wifiNetwork.has ("wifiProxyExclusiveList"))
                    {
                        JSONArray exemptionsJSON = wifiNetwork.getJSONArray ("wifiProxyExclusiveList");
                        for (int i = 0; i < exemptionsJSON.length (); i++)
                            exemptions.add ((String) exemptionsJSON.get (i));
                    }

                    return ProxyInfo.buildDirectProxy (proxyServer, proxyServerPort, exemptions);
                }
                break;
        }

        return null;
    }

    private WifiConfiguration setWepConfig (WifiConfiguration conf, String ssid, String password, int networkId)
    {
        conf.SSID = "\"" + ssid + "\"";
        // Quoting the key makes the platform treat it as ASCII text rather than hex; only slot 0
        // is filled, and it is the transmit key.
        conf.wepKeys[0] = "\"" + password + "\"";
        conf.wepTxKeyIndex = 0;
        conf.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
        conf.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP40);

        if (networkId >= 0) conf.networkId = networkId;
        return conf;
    }


    private WifiConfiguration setPskConfig (WifiConfiguration conf, String ssid, String password, int networkId)
    {
        conf.SSID = "\"" + ssid + "\"";
        // The passphrase is quoted so the platform reads it as ASCII text rather than as a
        // 64-digit hex key.
        conf.preSharedKey = "\"" + password + "\"";
        if (networkId >= 0) conf.networkId = networkId;
        return conf;
    }




    private WifiConfiguration setEapConfig (WifiConfiguration conf, String ssid, String password, int networkId, String certificates)
    {
        // Whether the network was already saved has to be read before the SSID is overwritten
        // below; a network not yet saved always triggers SCEP enrollment.
        boolean exist=true;
        if(conf.SSID==null){
            exist=false;
        }
        conf.SSID = "\"" + ssid + "\"";
        if (networkId >= 0) conf.networkId = networkId;

        conf.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_EAP);
        conf.allowedKeyManagement.set (WifiConfiguration.KeyMgmt.IEEE8021X);

        CertificateBundle bundle = new CertificateBundle(certificates);
        // All enterprise settings need Android 4.3 (JELLY_BEAN_MR2); on older versions only the
        // SSID and key management are set.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2)
        {
            try
            {
                conf.enterpriseConfig.setCaCertificate(bundle.parseBouncyCaCertificate());
                // ScepClient'la baglanti kuruyoruz
                if(bundle.getCertificateType().equals("SCEP")){
                    // For SCEP, the identity certificate field holds JSON whose _id names the
                    // policy to fetch from the server.
                    JSONObject scepData = new JSONObject(bundle.getIdentityCertificate());
                    String identifier = scepData.getString("_id");


                    boolean shouldFetch = savedNetworkStore.isScepRenewalRequired(identifier + "_wifi", scepData);
                    // Enrollment runs when the stored SCEP data says renewal is due, or when this
                    // SSID has no saved network yet.
                    if(shouldFetch || !exist) {
                        JsonElement response = new ScepConfigClient(context).getNewPolicy(identifier);
                        JSONObject newScepData = new JSONObject(response.toString());
                        String scepServerURL = newScepData.getString("hostUrl");
                        String scepOrgUnit = newScepData.getString("organization");
                        String scepCommonName = newScepData.getString("commonName");
                        String scepChallengePassword = newScepData.optString("challengePassword", "");
                        // Without a challenge password, no enrollment is attempted and no client
                        // key is set.
                        if (!scepChallengePassword.equals("")) {
                            ScepClient client = new ScepClient(scepServerURL, scepOrgUnit, scepCommonName, scepChallengePassword);
                            conf.enterpriseConfig.setClientKeyEntry(client.getPrivateKey(), (X509Certificate) client.getCertificate());
                            // Save new SCEP certificate
                            if (client.getCertificate() != null) {
                                // Stored under the same identifier plus "_wifi" key that the
                                // renewal check reads.
                                savedNetworkStore.saveScepCertificate(identifier + "_wifi", newScepData);
                            }
                        }
                    }
                }
                // genel eap config islemleri
                if(bundle.getCertificateType().equals("Certificate")){
                    conf.enterpriseConfig.setClientKeyEntry(bundle.parsePrivateKey(), bundle.parseCaCertificate());
                }
                // The remaining enterprise fields come straight from the certificates JSON; any
                // missing key becomes null.
                JSONObject bundleJSON = new JSONObject (certificates);


                String eapType = bundleJSON.optString ("eapType", null);
                String phase2AuthType = bundleJSON.optString ("phase2AuthType", null);
                String identity = bundleJSON.optString ("identity", null);
                String anonymousIdentity = bundleJSON.optString ("anonymousIdentity", null);
                String identityPassword = bundleJSON.optString ("identityPassword", null);
                String altSubjectMatch = bundleJSON.optString ("subjectAlternativeName", null);
                String domainSuffixMatch = bundleJSON.optString ("domain", null);
                String realm = bundleJSON.optString ("realm", null);
                String plmn = bundleJSON.optString ("plmn", null);
                String decorated = bundleJSON.optString ("decoratedIdentity", null);


                int eapMethod;

                // An unknown or missing phase 2 name gives -1 and falls back to Phase2.NONE; the
                // outer EAP method has no such fallback.
                int phase2 = parseEapMethod (phase2AuthType);
                if (phase2 == -1)
                    phase2 = WifiEnterpriseConfig.Phase2.NONE;

                eapMethod = parseEapMethod (eapType);

                conf.enterpriseConfig.setEapMethod(eapMethod);
                conf.enterpriseConfig.setPhase2Method(phase2);
                conf.enterpriseConfig.setIdentity(identity);

                conf.enterpriseConfig.setAnonymousIdentity(anonymousIdentity);
                conf.enterpriseConfig.setPassword(identityPassword);

                // Subject, domain suffix, realm and PLMN matching need Android 6 (M).
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                {
                    conf.enterpriseConfig.setAltSubjectMatch (altSubjectMatch);
                    conf.enterpriseConfig.setDomainSuffixMatch (domainSuffixMatch);
                    conf.enterpriseConfig.setRealm (realm);
                    conf.enterpriseConfig.setPlmn (plmn);
                }

                // Decorated identity needs Android 12 (S) and is set only when the device reports
                // support for it.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
                {
                    WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
                    if (wifiManager.isDecoratedIdentitySupported()) {
                        conf.enterpriseConfig.setDecoratedIdentityPrefix (decorated);
                    }
                }

            }
            catch (Exception e)
            {
                // Any failure in this block is logged, and the partly filled configuration is
                // still returned to the caller, which saves it.
                AppLogger.error("wifiConfiguration WPA/ WPA2 ",e.getMessage());
            }

        }

        return conf;
    }

    public void applyConfiguration(String ssid, String password, String securityType, boolean autoConnect, String certificates, boolean hiddenSSID, ProxyInfo proxy, String macRandomizationSetting) throws NotSupportedException
    {


        //Finds the current WiFi config. If shouldUpdate is false it doesn't exist and will be newly created, otherwise only updated.
        WifiConfiguration wifiConfiguration = findConfiguredNetwork(ssid,securityType);
        boolean shouldUpdate=true;
        if(wifiConfiguration.SSID==null){
            shouldUpdate=false;
        }
        int eapMethod = parseEapMethod(securityType);
        WifiConfiguration conf = configureByType (wifiConfiguration, ssid, password, eapMethod, -1, certificates);
        // Unsupported or unknown security types end here with nothing added, updated or connected.
        if (conf == null) return;
        conf.hiddenSSID = hiddenSSID;


        // setHttpProxy is called only from Android 8 (O); on older versions the proxy is ignored.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            if (proxy != null) conf.setHttpProxy (proxy);

        setMacRandomization(conf, macRandomizationSetting);

        WifiManager wifiManager = (WifiManager) context.getSystemService (Context.WIFI_SERVICE);
        int netId = -1;
        // New networks go through addNetwork and existing ones through updateNetwork, which uses
        // the id kept on the configuration that was found.
        if(!shouldUpdate)
            netId = wifiManager.addNetwork (conf);
        else
            netId = wifiManager.updateNetwork (conf);
        // With autoConnect, the device disconnects first, then the network is enabled with
        // attemptConnect true so the platform tries it over others, then the device reconnects.
        if (autoConnect)
        {
            wifiManager.disconnect();
            wifiManager.enableNetwork (netId, true);
            wifiManager.reconnect ();
        }
    }

    // A missing SSID, password or securityType throws JSONException, so that entry is logged,
    // skipped and left out of networksToKeep, and replaceNetworks then removes any network saved
    // earlier under that SSID. Each valid entry is saved without connecting.
    public void addConfigurations(List<String> wifiConfigList){
        List<String> networksToKeep = new ArrayList<>();
        for (String wifiNetworkJSON : wifiConfigList) {
            try {
                JSONObject wifiNetwork = new JSONObject(wifiNetworkJSON);

                String ssid = wifiNetwork.getString("SSID");
                String password = wifiNetwork.getString("password");
                String securityType = wifiNetwork.getString("securityType");

                String certificates = wifiNetwork.optString("certificates", null);
                boolean hiddenSSID = wifiNetwork.optBoolean("hiddenNetwork", false);
                boolean autoJoin = wifiNetwork.optBoolean("autoJoin",false);


                // The MAC randomization setting defaults to RANDOMIZATION_NONE when it is absent.
                applyConfiguration(ssid, password, securityType, false, certificates, hiddenSSID,parseProxy(wifiNetwork),wifiNetwork.optString("macRandomizationSetting", "RANDOMIZATION_NONE"));

                networksToKeep.add(ssid);

            } catch (JSONException e) {
                AppLogger.error(TAG,"Invalid JSON in setWifiConfiguration");
            } catch (NotSupportedException e) {
                AppLogger.error(TAG,e.getMessage() + "in applyWifiConfig");
            }
        }
        replaceNetworks(networksToKeep);





    }

    // Makes the managed networks exactly the given list: each entry is applied, and networks set
    // earlier that are not in it are removed (an empty list removes them all).
    public void setConfigurations(List<String> wifiConfigList)
    {
        // Calls addConfigurations through normal dispatch, so a subclass override replaces the
        // whole flow.
        addConfigurations(wifiConfigList);
    }

    // The first four names map to the codes configureByType dispatches on; the rest map to
    // platform EAP and phase 2 constants used by setEapConfig. Null, empty or unknown names give
    // -1.
    protected int parseEapMethod(String eapType)
    {
        if (eapType == null || eapType.isEmpty()) return -1;
        switch (eapType)
        {
            case "WEP": return 0;
            case "WPA": return 10;
            case "None": return 20;
            case "WPA / WPA2 Enterprise": return 30;
            case "TLS": return WifiEnterpriseConfig.Eap.TLS;
            case "PEAP": return WifiEnterpriseConfig.Eap.PEAP;
            case "TTLS": return WifiEnterpriseConfig.Eap.TTLS;
            case "PAP": return WifiEnterpriseConfig.Eap.TLS;
            case "MSCHAP": return WifiEnterpriseConfig.Eap.TTLS;
            case "MSCHAPV2": return WifiEnterpriseConfig.Phase2.MSCHAPV2;
            case "GTC": return WifiEnterpriseConfig.Phase2.GTC;
            case "AKA": return WifiEnterpriseConfig.Phase2.AKA;
            case "AKA_PRIME": return WifiEnterpriseConfig.Phase2.AKA_PRIME;
            case "SIM": return WifiEnterpriseConfig.Phase2.SIM;
            default: return -1;
        }
    }

    // Every stored SSID is dropped from the store, and any stored SSID missing from networksToKeep
    // is also removed from the device. The kept list is then written back, so the store ends up
    // holding exactly networksToKeep. Example: stored [A, B] with keep [B, C] removes A from the
    // device and leaves [B, C] stored.
    public void replaceNetworks(List<String> networksToKeep){
        List<String> networksToRemove = savedNetworkStore.getWifiConfigList();
        // If the SSID is not in networksToKeep, remove the network and then remove the SSID from the savedNetworkStore
        // Otherwise remove the SSID only from savedNetworkStore
        for (String network:networksToRemove) {
            if(networksToKeep == null || !networksToKeep.contains(network)) {
                removeNetwork(network);
            }
            savedNetworkStore.removeWifiConfig(network);
        }
        // Add the new networks to the store
        for(String network:networksToKeep) {
            savedNetworkStore.addWifiConfig(network);
        }
    }

    // Returns false and leaves the store unchanged when getNetworkId finds no matching network.
    // Otherwise it drops the SSID from the store first and returns the result of WifiManager's
    // removal.
    public boolean removeNetwork(String ssid)
    {
        int networkId=getNetworkId(ssid);
        if(networkId<0)
            return false;
        savedNetworkStore.removeWifiConfig(ssid);
        WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);

        return wifiManager.removeNetwork(networkId);

    }

    // Applies only on Android 13 (TIRAMISU) and later; a string other than the four names leaves
    // the configuration's current setting in place.
    public void setMacRandomization(WifiConfiguration conf,String macRandomizationSetting){
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (macRandomizationSetting.equals("RANDOMIZATION_NONE")) {
                conf.setMacRandomizationSetting(WifiConfiguration.RANDOMIZATION_NONE);
            } else if (macRandomizationSetting.equals("RANDOMIZATION_PERSISTENT")) {
                conf.setMacRandomizationSetting(WifiConfiguration.RANDOMIZATION_PERSISTENT);
            } else if (macRandomizationSetting.equals("RANDOMIZATION_NON_PERSISTENT")) {
                conf.setMacRandomizationSetting(WifiConfiguration.RANDOMIZATION_NON_PERSISTENT);
            } else if (macRandomizationSetting.equals("RANDOMIZATION_AUTO")) {
                conf.setMacRandomizationSetting(WifiConfiguration.RANDOMIZATION_AUTO);
            }
        }

    }
}
