/*
 * Installs managed Wi-Fi networks as app network suggestions instead of saved configurations. Its
 * addConfigurations builds one suggestion per JSON entry through buildSuggestion, createSuggestion
 * and configureSuggestion, and submits them all in a single addNetworkSuggestions call. It then
 * runs its own replaceNetworks, which rewrites the SSID list in PreferenceStore. That method
 * either clears every suggestion of the app or rebuilds the list without the SSIDs that are no
 * longer wanted. The class keeps its own context and store because the parent's are private.
 */
package app.network;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.net.wifi.WifiNetworkSuggestion;
import android.os.Build;

import com.lannomex.android.bormdm.app.AppLogger;
import com.lannomex.android.bormdm.app.PreferenceStore;
import com.lannomex.android.bormdm.app.management.NotSupportedException;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class WifiSuggestionConfigurator extends WifiConfigurator {

    private final Context context3;
    /**
     * Uses the parent class's simple name, so log lines from here are tagged WifiConfigurator.
     */
    private static final String TAG3 = WifiConfigurator.class.getSimpleName();
    private PreferenceStore savedNetworkStore2;

    public WifiSuggestionConfigurator(Context context3) {
        super(context3);
        this.context3 = context3;
        savedNetworkStore2=new PreferenceStore(context3);
    }

    /**
     * Maps the security type name with the parent's parseEapMethod and hands the code through
     * createSuggestion to configureSuggestion.
     */
    private WifiNetworkSuggestion buildSuggestion(String ssid, String password, String securityType, boolean autoJoin, String certificates, boolean hiddenSSID) throws NotSupportedException {
        int eapMethod = parseEapMethod(securityType);
        WifiNetworkSuggestion.Builder networkSuggestion = new WifiNetworkSuggestion.Builder();

        WifiNetworkSuggestion suggestion = createSuggestion(networkSuggestion, ssid, password, eapMethod, certificates, autoJoin, hiddenSSID);

        return suggestion;
    }


    private WifiNetworkSuggestion createSuggestion(WifiNetworkSuggestion.Builder builder, String s, String s1, int i, String securityType, boolean b, boolean b1) throws NotSupportedException {


        WifiNetworkSuggestion suggestion = configureSuggestion(builder, s, s1, i, -1, securityType, b, b1);
        if (suggestion == null) return null;

        return suggestion;
    }

    @Override
    public void addConfigurations(List<String> wifiConfigList) {

        List<String> networksToKeep = new ArrayList<>();
        List<WifiNetworkSuggestion> wifiConfigListSuggestion = new ArrayList<>();
        WifiManager wifiManager = (WifiManager) context3.getSystemService(Context.WIFI_SERVICE);
        // A WEP entry throws NotSupportedException and a missing required key throws
        // JSONException; in either case the entry is logged and skipped, so its SSID is not kept.
        for (String wifiNetworkJSON : wifiConfigList) {
                try {
                    JSONObject wifiNetwork = new JSONObject(wifiNetworkJSON);

                    String ssid = wifiNetwork.getString("SSID");
                    String password = wifiNetwork.getString("password");
                    String securityType = wifiNetwork.getString("securityType");

                    String certificates = wifiNetwork.optString("certificates", null);
                    boolean hiddenSSID = wifiNetwork.optBoolean("hiddenNetwork", false);
                    boolean autoJoin = wifiNetwork.optBoolean("autoJoin",false);

                    WifiNetworkSuggestion wifiNetworkSuggestion = buildSuggestion(ssid, password, securityType, autoJoin, certificates, hiddenSSID);
                    networksToKeep.add(ssid);
                    wifiConfigListSuggestion.add(wifiNetworkSuggestion);

                } catch (com.lannomex.android.bormdm.app.management.NotSupportedException e) {
                    AppLogger.error(TAG3,"Not supported JSON??");
                } catch (JSONException e) {
                    AppLogger.error(TAG3,"Invalid JSON in setWifiConfiguration");
                }

        }
            // All built suggestions go to the platform in one call, before the stored SSID list is
            // reconciled.
            wifiManager.addNetworkSuggestions(wifiConfigListSuggestion);
            replaceNetworks(networksToKeep);



    }

    private WifiNetworkSuggestion configureSuggestion(WifiNetworkSuggestion.Builder builder, String s, String s1, int securityType, int networkId, String certificates, boolean autoJoin, boolean hiddenSSID) throws NotSupportedException {


        // The suggestion builder offers no WEP option, so code 0 is rejected; code 10 sets a WPA2
        // passphrase and code 20 sets an open network.
        if (securityType == 0) {
            throw new NotSupportedException();
        }
        else if (securityType == 10) {
            setWpa2SuggestionFields(builder, s, s1, networkId, hiddenSSID);
        }
        else if (securityType == 20) {
            setOpenSuggestionFields(builder, s, networkId, autoJoin, hiddenSSID);
        }
        // The initial auto-join flag needs Android 11 (R); earlier versions keep the builder
        // default.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            builder.setIsInitialAutojoinEnabled(autoJoin);
        }

        return builder.build();

    }

    private void setOpenSuggestionFields(WifiNetworkSuggestion.Builder builder, String s, int networkId, boolean autoJoin, boolean hiddenSSID) {
        // The builder takes the SSID unquoted (it adds the quotes itself), as in the WPA2 path.
        builder.setSsid(s)
                .setIsHiddenSsid(hiddenSSID)
                .setIsAppInteractionRequired(false);

    }

    /**
     * The passphrase is passed unquoted, unlike the parent's quoted preSharedKey, because the
     * builder takes the raw text.
     */
    private void setWpa2SuggestionFields(WifiNetworkSuggestion.Builder builder, String s, String s1, int networkId, boolean hiddenSSID) {
        builder.setSsid(s)
                .setWpa2Passphrase(s1)
                .setIsHiddenSsid(hiddenSSID)
                .setIsAppInteractionRequired(false);

    }

    @Override
    public void replaceNetworks(List<String> networksToKeep) {
        // An empty or null keep list clears everything through removeAllSuggestions. Otherwise
        // each stored SSID is dropped and the kept ones are written back. removeStaleSuggestions
        // touches the platform only when some stored SSID is missing from the keep list. Example:
        // stored [A, B] with keep [B] sets the flag because of A.
        List<String> networksToRemove = savedNetworkStore2.getWifiConfigList();
        boolean shouldRemoveSuggestions=false;
        if(networksToKeep == null || networksToKeep.isEmpty()){
            removeAllSuggestions(networksToRemove, networksToKeep);
            return;
        }
        for (String network : networksToRemove) {
            if (networksToKeep == null || !networksToKeep.contains(network)) {
                shouldRemoveSuggestions=true;

            }
            savedNetworkStore2.removeWifiConfig(network);
        }

        for (String network : networksToKeep ) {
            savedNetworkStore2.addWifiConfig(network);
        }
        if(shouldRemoveSuggestions)
            removeStaleSuggestions(networksToRemove,networksToKeep);
    }



    /**
     * Removes any saved configuration matching each stored SSID through the parent's
     * removeNetwork, and clears the store. It then passes an empty list to
     * removeNetworkSuggestions, which the platform treats as removing all of this app's
     * suggestions.
     */
    private void removeAllSuggestions(List<String> networksToRemove, List<String> networksToKeep){
        for (String network : networksToRemove) {

            removeNetwork(network);
            savedNetworkStore2.removeWifiConfig(network);
        }

        List<WifiNetworkSuggestion> wifiNetworkSuggestionsToKeep=new ArrayList<>();
        WifiManager wifiManager = (WifiManager) context3.getSystemService(Context.WIFI_SERVICE);
        wifiManager.removeNetworkSuggestions(wifiNetworkSuggestionsToKeep);
    }
    /**
     * Reads the app's current suggestions twice. One copy is filtered down to the SSIDs in
     * networksToKeep, and the dropped SSIDs are also removed from the store. If anything was
     * filtered out, every suggestion is removed with an empty list and the survivors are added
     * again. Example: A, B and C with keep [A, C] removes all three and re-adds A and C. Always
     * returns true.
     */
    private boolean removeStaleSuggestions(List<String> networksToRemove,List<String> networksToKeep){
        List<WifiNetworkSuggestion> wifiNetworkSuggestionsToKeep=new ArrayList<>();
        WifiManager wifiManager = (WifiManager) context3.getSystemService(Context.WIFI_SERVICE);
        ArrayList<WifiNetworkSuggestion> wifiNetworkSuggestionsRemoved = (ArrayList<WifiNetworkSuggestion>) wifiManager.getNetworkSuggestions();
        ArrayList<WifiNetworkSuggestion> wifiNetworkSuggestions = (ArrayList<WifiNetworkSuggestion>) wifiManager.getNetworkSuggestions();
        Iterator<WifiNetworkSuggestion> iterator = wifiNetworkSuggestionsRemoved.iterator();
        while(iterator.hasNext()){
            WifiNetworkSuggestion current=  iterator.next();
            if(!networksToKeep.contains(current.getSsid())) {
                savedNetworkStore2.removeWifiConfig(current.getSsid());
                iterator.remove();
            }
        }
        if(!wifiNetworkSuggestions.equals(wifiNetworkSuggestionsRemoved)) {
            wifiManager.removeNetworkSuggestions(wifiNetworkSuggestionsToKeep);
            wifiManager.addNetworkSuggestions(wifiNetworkSuggestionsRemoved);
        }
        return true;


    }
}
