/*
 * Provides power-off, edge-screen control and a device-wide proxy through the Knox SDK.
 * applyAppPolicy builds ProxyProperties from a JSON policy and stores the policy only when the
 * proxy call returns 1; setDeviceLocked clears the proxy and the stored copy under the same rule.
 * applyAppPolicy compares against the stored copy to skip repeat calls, and setDeviceLocked checks
 * it to decide whether there is anything to clear.
 */
package app.devicepolicy;

import android.content.Context;

import com.lannomex.android.bormdm.app.AppLogger;
import com.lannomex.android.bormdm.app.Util;
import com.samsung.android.knox.EnterpriseDeviceManager;
import com.samsung.android.knox.custom.CustomDeviceManager;
import com.samsung.android.knox.net.AuthConfig;
import com.samsung.android.knox.net.GlobalProxy;
import com.samsung.android.knox.net.ProxyProperties;

import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class SamsungDevicePolicy extends SamsungMdm52Policy {
    // Edge screen functions are part of the Knox restriction policy.
    protected final com.samsung.android.knox.restriction.RestrictionPolicy edgeManager = restrictionPolicy;

     public SamsungDevicePolicy(Context appContext) {
        super(appContext);
    }

     @Override
    public void powerOff() {
        try {
            CustomDeviceManager customDeviceManager = CustomDeviceManager.getInstance();
            // Only SecurityException is caught; other exceptions reach the caller.
            customDeviceManager.getSystemManager().powerOff();
        } catch (SecurityException e) {
            AppLogger.warn("SamDeviceManMdm52", "SecurityException at powerOff: " + e.getMessage());
        }
    }

    @Override
    protected void applyEdgeFunctions(boolean allow) {
        try {
            // The same fixed value is passed on every call, and allow chooses enable or disable.
            // Any exception is logged.
            edgeManager.allowEdgeScreen(0x1F, allow);
        } catch (Exception e) {
            AppLogger.error("SamDeviceManMdm52", "Exception : " + e);
        }
    }

    @Override
    public void setDeviceLocked(Util.InstanceType type) {
        try {
            // With no stored proxy config there is nothing to clear, and no SDK call is made.
            if (policyStore.getProxyConfig() == null) {
                return;
            }

            EnterpriseDeviceManager edm = EnterpriseDeviceManager.getInstance(context);
            GlobalProxy proxy = edm.getGlobalProxy();
            // Passes null to clear the global proxy. The stored config is dropped only on result
            // 1, so a failed clear is tried again on the next call.
            int result = proxy.setGlobalProxy(null);

            if (result == 1) {
                policyStore.setProxyConfig(null);
            }

            AppLogger.debug("SamDeviceManMdm52", "deleteProxyConfiguration: result=" + result);
        } catch (Exception e) {
            AppLogger.logException("SamDeviceManMdm52", "deleteProxyConfiguration", e);
        }
    }

    @Override
    public void applyAppPolicy(JSONObject policy, Util.InstanceType type) {
        try {
            JSONObject currentPolicy = policyStore.getProxyConfig();
            // Skips when a stored config exists and either no new policy is given or the new
            // policy's text matches the stored one exactly.
            if (currentPolicy != null && policy == null || currentPolicy != null && currentPolicy.toString().equals(policy.toString())) {
                return;
            }

            EnterpriseDeviceManager edm = EnterpriseDeviceManager.getInstance(context);
            GlobalProxy proxy = edm.getGlobalProxy();
            ProxyProperties properties = new ProxyProperties();
            // A missing proxyType is treated as Manual. A type other than Manual or Auto sets only
            // the credentials below.
            String proxyType = policy.optString("proxyType", "Manual");

            if (proxyType.equals("Manual")) {
                List<String> excludedUrls = new ArrayList<>();
                // The host part of the stored server URL always heads the Manual exclusion list,
                // so traffic to that host bypasses the proxy. A malformed URL throws, and nothing
                // is applied.
                URL url = new URL(policyStore.getServerUrl());
                String hostName = url.getHost();
                excludedUrls.add(hostName);
                if (policy.has("exclusionList")) {
                    JSONObject exclusionList = policy.optJSONObject("exclusionList");
                    if (exclusionList.has("excludedURLs")) {
                        JSONArray urls = exclusionList.getJSONArray("excludedURLs");
                        for (int index = 0; index < urls.length(); index++) {
                            // Each entry must be a string. Any other type throws
                            // ClassCastException, which is caught below, and the proxy is left
                            // unchanged.
                            String item = (String) urls.get(index);
                            excludedUrls.add(item);
                        }
                    }
                    if (exclusionList.has("excludedIPs")) {
                        JSONArray ips = exclusionList.getJSONArray("excludedIPs");
                        for (int index = 0; index < ips.length(); index++) {
                            String item = (String) ips.get(index);
                            excludedUrls.add(item);
                        }
                    }
                }
                // Host and port are required. A missing key, or a port that is not an integer such
                // as "80a", aborts before the proxy call.
                String host = policy.getString("Host");
                String port = policy.getString("port");
                int portNumber = Integer.parseInt(port);
                properties.setExclusionList(excludedUrls);
                properties.setHostname(host);
                properties.setPortNumber(portNumber);
            } else if (proxyType.equals("Auto")) {
                String proxyUrl = policy.optString("proxyPACURL", "");
                // An empty or missing PAC URL leaves the properties without a PAC file for Auto.
                if (!proxyUrl.equals(""))
                    properties.setPacFileUrl(proxyUrl);
            }
            String userName = policy.optString("username", "");
            String password = policy.optString("password", "");
            // Credentials are attached only when both the user name and the password are
            // non-empty.
            if (!userName.equals("") && !password.equals("")) {
                AuthConfig authenticateEntities = new AuthConfig(userName, password);
                List<AuthConfig> authConfigList = Collections.singletonList(authenticateEntities);
                properties.setAuthConfigList(authConfigList);
            }
            int result = proxy.setGlobalProxy(properties);

            // Only a result of 1 updates the stored config. After a failed call, the check above
            // still sees the old value, so the same policy is applied again on the next call.
            if (result == 1) {
                policyStore.setProxyConfig(policy);
            }

            AppLogger.debug("SamDeviceManMdm52", "setProxy: result=" + result);
        } catch (SecurityException e) {
            AppLogger.error("SamDeviceManMdm52", "Caught exception while setting global proxy: " + e.getMessage());
        } catch (Exception e) {
            AppLogger.error("SamDeviceManMdm52", "Caught exception while setting JSON global proxy: " + e.getMessage());
        }
    }
}
