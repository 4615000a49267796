/*
 * Stand-in for WorkingEnvironmentOptions of Google's work-account support library (not served):
 * which steps EnvironmentPreparer runs and which versions it prefers.
 */
package com.google.android.apps.work.dpcsupport;

public class WorkingEnvironmentOptions {
  public boolean checkPlayServices = true;
  public boolean enableWorkAccountAuthenticator = true;
  public int preferredPlayServicesVersion = PlayServicesAndStoreConstants.PLAY_SERVICES_PREFERRED_VERSION;
  public int preferredPlayStoreVersion = PlayServicesAndStoreConstants.PLAY_STORE_PREFERRED_VERSION;
}
