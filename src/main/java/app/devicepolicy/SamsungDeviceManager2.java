/*
 * Applies Samsung Knox policies for Exchange mail accounts, NFC, airplane mode, developer mode and
 * firmware recovery. For Exchange, addExchangeConfiguration and addMultipleExchangeConfiguration
 * compare the incoming JSON with what policyStore already holds, remove stale accounts through
 * deleteExchangeConfiguration, and create new ones in addExchangeAccount. policyStore is the
 * shared state: it has a single configuration slot and a list for multiple configurations, and a
 * configuration is written there only after Knox accepts the account and removed only after the
 * account is deleted or found missing. The restriction toggles mostly read the current Knox state
 * first and call the setter only when it differs.
 */
package app.devicepolicy;

import android.content.Context;

import com.lannomex.android.bormdm.app.AppLogger;
import com.lannomex.android.bormdm.app.Util;
import com.lannomex.android.bormdm.app.management.NotSupportedException;
import com.samsung.android.knox.EnterpriseDeviceManager;
import com.samsung.android.knox.accounts.ExchangeAccount;
import com.samsung.android.knox.accounts.ExchangeAccountPolicy;
import com.samsung.android.knox.nfc.NfcPolicy;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SamsungDeviceManager2 extends SamsungMdm4Policy {
	private static final String TAG = "SamDeviceManMdm5";

	public SamsungDeviceManager2(Context context){
		super(context);
	}

	/**
	 * Builds a Knox ExchangeAccount from the JSON keys UserName, Password, Host, EmailAddress and
	 * EasDomain. The optional keys SSL, MailNumberOfPastDaysToSync, EnableContacts and
	 * EnableCalendars change the account only when they are present. isMultiple decides whether a
	 * successful add is appended to the stored list or replaces the single stored configuration.
	 */
	private void addExchangeAccount(JSONObject activeConfiguration, boolean isMultiple)
	{
		try {
			EnterpriseDeviceManager edm = EnterpriseDeviceManager.getInstance(context);
			ExchangeAccountPolicy accountPolicy = edm.getExchangeAccountPolicy();
			// optString returns an empty string for a missing key, so absent fields reach the
			// account as "" rather than null.
			String userName					= activeConfiguration.optString("UserName");
			String password					= activeConfiguration.optString("Password");
			String hostname					= activeConfiguration.optString("Host");
			String emailAddress				= activeConfiguration.optString("EmailAddress");
			String domain					= activeConfiguration.optString("EasDomain");

			// Falls back to the email address as the login when no user name is given.
			// removeDeletedOrPendingExchangeConfigs and deleteExchangeConfiguration derive the login
			// the same way, so they look up the same account this method created.
			String login = userName != null && !userName.isEmpty() ? userName : emailAddress;

			ExchangeAccount eAss = new ExchangeAccount(emailAddress, login, domain, hostname, password);
			//Set SSL
			if(activeConfiguration.has("SSL"))
			{
				boolean enableMailSsl = activeConfiguration.getBoolean("SSL") ? true : false;
				eAss.useSSL = enableMailSsl;
			}

			//set lookback from the number of past days to sync
			if(activeConfiguration.has("MailNumberOfPastDaysToSync"))
			{
				// getInt throws JSONException when the value is not numeric, which aborts the
				// whole add.
				int syncDays = activeConfiguration.getInt("MailNumberOfPastDaysToSync");
				// Day counts are bucketed as 1→1, 2–3→2, 4–7→3, 8–14→4, 15 or more→5 and 0→6; for
				// example 10 days gives 4. A negative count matches no branch and leaves
				// syncLookback at the value ExchangeAccount already holds.
				if(syncDays == 1)
					eAss.syncLookback = 1;
				else if(syncDays > 1 && syncDays <= 3)
					eAss.syncLookback = 2;
				else if(syncDays > 3 && syncDays <= 7)
					eAss.syncLookback = 3;
				else if(syncDays > 7 && syncDays <= 14)
					eAss.syncLookback = 4;
				else if(syncDays > 14)
					eAss.syncLookback = 5;
				else if(syncDays == 0)
					eAss.syncLookback = 6;
			}

			//enable contacts
			if(activeConfiguration.has("EnableContacts"))
			{
				boolean enableContacts = activeConfiguration.getBoolean("EnableContacts") ? true : false;
				// The boolean is stored as the int flag 1 or 0.
				eAss.syncContacts = enableContacts ? 1 : 0;
			}

			//enable calendar
			if(activeConfiguration.has("EnableCalendars"))
			{
				boolean enableCalendar = activeConfiguration.getBoolean("EnableCalendars") ? true : false;
				eAss.syncCalendar = enableCalendar ? 1 : 0;
			}

			// A negative id means Knox rejected the account. Nothing is stored in that case, so a
			// later call with the same configuration is not treated as already applied.
			long accountId = accountPolicy.addNewAccount(eAss);
			if (accountId >= 0)
			{
				AppLogger.info(TAG, "Add a new exchange account with base parameters succeeded!");
				// The broadcast is sent only after a successful add, and the store is updated only
				// afterwards.
				accountPolicy.sendAccountsChangedBroadcast();
				if(isMultiple)
					policyStore.addExchangeConfiguration(activeConfiguration);
				else
					policyStore.setExchangeConfiguration(activeConfiguration);
			}
			else
				AppLogger.info(TAG," Add a new exchange account with base parameters failed.");
		} catch (SecurityException secException) {
			AppLogger.warning(TAG, "SecurityException: " + secException);
		} catch (JSONException e) {
			// A JSONException from a mistyped optional key skips the add and leaves policyStore
			// unchanged.
			AppLogger.exception(TAG, "addExchangeConfiguration: ", e);
		}
	}

	@Override
	public boolean allowNfcStateChange(boolean mode, Util.InstanceType instance) throws NotSupportedException {
		NfcPolicy nfcPolicy = enterpriseDeviceManager.getNfcPolicy();
		boolean result		= false;

		try {
			// Returning early when NFC state change is already in the requested mode skips the
			// Knox setter and reports success.
			boolean currentState = nfcPolicy.isNFCStateChangeAllowed();
			//Prevent trying changing state if state is already the requested one
			if (currentState == mode) {
				return true;
			}
			// result carries the Knox return value; any exception leaves it false.
			result = nfcPolicy.allowNFCStateChange(mode);

		} catch (SecurityException secException) {
			AppLogger.warning(TAG, "SecurityException at allowNfcStateChange: " + secException);
		} catch (Exception ex) {
			AppLogger.warning(TAG, "Exception at allowNfcStateChange: " + ex.getMessage());
		}

		return result;
	}

	/**
	 * This override changes the airplane mode policy through the Knox restrictionPolicy, and only
	 * when the current state differs. NoSuchMethodError is caught so a device whose Knox API lacks
	 * these methods only logs the attempt.
	 */
	@Override
	protected void logAirplaneModeUnsupported(boolean mode) {
		try {
			boolean currentState = restrictionPolicy.isAirplaneModeAllowed();
			//Prevent trying changing state if state is already the requested one
			if (currentState != mode) {
				restrictionPolicy.allowAirplaneMode(mode);
			}
		} catch (SecurityException secException) {
			AppLogger.warning(TAG, "SecurityException: " + secException.getMessage());
		} catch (NoSuchMethodError er) {
			AppLogger.info(TAG, "NoSuchMethodError at allowAirplaneMode");
		}
	}

	@Override
	public void removeDeletedOrPendingExchangeConfigs() {
		JSONArray multipleExchangeConfigurations = policyStore.getMultipleExchangeConfigurations();
		// Returns when no multiple configurations have been stored.
		if (multipleExchangeConfigurations == null)
			return;

		for (int i = 0 ; i < multipleExchangeConfigurations.length(); i++)
		{
			JSONObject currentConfiguration = null;
			try
			{
				currentConfiguration = new JSONObject(multipleExchangeConfigurations.getString(i));
				ExchangeAccountPolicy accountPolicy = enterpriseDeviceManager.getExchangeAccountPolicy();
				String domain = currentConfiguration.optString("EasDomain");
				String userName = currentConfiguration.optString("UserName");
				String emailAddress = currentConfiguration.optString("EmailAddress");
				String login = userName.isEmpty()	? emailAddress	: userName;
				String hostname = currentConfiguration.optString("Host");

				// An id of -1 means the device has no account for this domain, login and host.
				// Only such entries count as deleted or pending: their pending account is removed
				// and the entry is dropped from policyStore. Entries whose account exists are left
				// untouched.
				long accountId = accountPolicy.getAccountId(domain, login, hostname);

				if(accountId == -1)
				{
					AppLogger.debug(TAG, "deleteExchangeConfiguration: "+
							"Cannot find account id remove pending account");
					accountPolicy.removePendingAccount(emailAddress,login,domain,hostname);
					policyStore.removeExchangeConfiguration(currentConfiguration);
				}

			} catch (JSONException e) {
				// A malformed entry is logged and skipped, and the loop goes on with the next one.
				AppLogger.exception(TAG, "addMultipleExchangeConfiguration: ", e);
			}
		}
	}

	@Override
	public void addExchangeConfiguration(JSONObject activeConfiguration, Util.InstanceType instance) throws NotSupportedException {
		JSONObject oldConfiguration = policyStore.getExchangeConfiguration();
		// Returns without changes when the incoming configuration equals the stored one.
		if (oldConfiguration != null && Util.jsonObjectsEqual(activeConfiguration, oldConfiguration))
		{
			AppLogger.notice(TAG, "addExchangeConfiguration: Same config is already applied.");
			return;
		}
		// deleteExchangeConfiguration does nothing for a null configuration, so the first
		// configuration goes straight to the add.
		deleteExchangeConfiguration(oldConfiguration, false, instance);
		// A successful delete clears the single slot. If it is still set, the old account remains
		// and the new one is not added alongside it.
		if (policyStore.getExchangeConfiguration() != null)
		{
			AppLogger.error(TAG, "addExchangeConfiguration: Old account could not be deleted, new config not applied.");
			return;
		}
		addExchangeAccount(activeConfiguration, false);
	}

	@Override
	public void addMultipleExchangeConfiguration(JSONArray configurationArray,Util.InstanceType instance) {
		JSONArray oldMultipleExchangeConfiguration = policyStore.getMultipleExchangeConfigurations();
		if(oldMultipleExchangeConfiguration != null){
			// Util.jsonArrayDifference is applied in both orders. When both results are empty the
			// stored list already matches and nothing is done.
			JSONArray currentAdd = Util.jsonArrayDifference(configurationArray,oldMultipleExchangeConfiguration);
			JSONArray currentDelete = Util.jsonArrayDifference(oldMultipleExchangeConfiguration,configurationArray);
			if(currentAdd.length() == 0 && currentDelete.length() == 0)
			{
				AppLogger.notice(TAG, "addMultipleExchangeConfiguration: Same config is already applied.");
				return;
			}
			// Only currentAdd is added after currentDelete has been removed. When nothing was
			// stored, the whole incoming array is added.
			configurationArray = currentAdd;
			deleteMultipleExchangeConfiguration(currentDelete, instance);
		}

		for (int index = 0 ; index < configurationArray.length(); index++){
			JSONObject conf = null;
			try {
				// Each element is read as a string and parsed. A malformed element is logged and
				// skipped without stopping the rest.
				conf = new JSONObject(configurationArray.getString(index));
				addExchangeAccount(conf, true);
			} catch (JSONException e) {
				AppLogger.exception(TAG, "addMultipleExchangeConfiguration: ", e);
			}
		}
	}

	@Override
	public void deleteExchangeConfiguration(JSONObject activeConfiguration, boolean isMultiple, Util.InstanceType instance) {
		// A null configuration is ignored.
		if (activeConfiguration != null) {
			EnterpriseDeviceManager edm = EnterpriseDeviceManager.getInstance(context);
			ExchangeAccountPolicy accountPolicy = edm.getExchangeAccountPolicy();
			String domain = activeConfiguration.optString("EasDomain");
			String userName = activeConfiguration.optString("UserName");
			String emailAddress = activeConfiguration.optString("EmailAddress");
			// Unlike addExchangeAccount, this reads UserName with optString, which never yields
			// null, so only the empty check is needed.
			String login = userName.isEmpty() ? emailAddress : userName;
			String hostname = activeConfiguration.optString("Host");

			long accountId = accountPolicy.getAccountId(domain, login, hostname);
			// When the account is missing, the pending account is removed and the stored entry is
			// cleared without checking the result of removePendingAccount.
			if(accountId == -1)
			{
				AppLogger.debug(TAG, "deleteExchangeConfiguration: "+
						"Cannot find account id remove pending account");
				accountPolicy.removePendingAccount(emailAddress,login,domain,hostname);
				if(isMultiple)
					policyStore.removeExchangeConfiguration(activeConfiguration);
				else
					policyStore.setExchangeConfiguration(null);
			}
			else if (accountPolicy.deleteAccount(accountId))
			{
				AppLogger.debug(TAG, "deleting account succeeded!");
				accountPolicy.sendAccountsChangedBroadcast();
				if(isMultiple)
					policyStore.removeExchangeConfiguration(activeConfiguration);
				else
					policyStore.setExchangeConfiguration(null);
			}
			else
			{
				// On a failed delete the stored configuration stays, which
				// addExchangeConfiguration reads as the signal not to add a replacement.
				AppLogger.error(TAG, "deleting account failed.");
			}
		}
	}

	@Override
	public void deleteMultipleExchangeConfiguration(JSONArray configurationArray, Util.InstanceType instance) {
		// A null array is ignored. Each entry is deleted with isMultiple true, so it is removed
		// from the stored list rather than the single slot.
		if(configurationArray != null)
		{
			for (int i = 0 ; i < configurationArray.length(); i++)
			{
				JSONObject currentConfiguration = null;
				try
				{
					currentConfiguration = new JSONObject(configurationArray.getString(i));
					deleteExchangeConfiguration(currentConfiguration, true, instance);
				} catch (JSONException e) {
					AppLogger.exception(TAG, "deleteMultipleExchangeConfiguration: ", e);
				}
			}
		}
	}

	@Override
	public boolean allowDeveloperMode(boolean mode, Util.InstanceType instance) {
		boolean result = false;
		try {
			// If developer mode is already in the requested state, result is true without calling
			// the setter.
			boolean currentState = restrictionPolicy.isDeveloperModeAllowed();
			//Need to setState when states are different
			if (currentState != mode) {
				result = restrictionPolicy.allowDeveloperMode(mode);
			} else { result = true; }
		} catch (SecurityException secException) {
			AppLogger.warning(TAG,  "SecurityException: " + secException.getMessage());
		} catch (NoSuchMethodError er) {
			// Reached on devices whose Knox API lacks these methods; the method then returns
			// false.
			AppLogger.info(TAG, "NoSuchMethodError at allowDeveloperMode");
		}

		return result;
	}

	@Override
	public boolean allowFirmwareRecovery(boolean mode, Util.InstanceType instance) throws NotSupportedException {
		boolean result = false;

		try {
			// Unlike the other toggles, this calls Knox without first checking the current state.
			result = restrictionPolicy.allowFirmwareRecovery(mode);
		} catch (SecurityException secException) {
			AppLogger.warning(TAG,  "SecurityException at allowFirmwareRecovery: " + secException.getMessage());
		} catch (Exception ex) {
			AppLogger.warning(TAG, "Exception at allowFirmwareRecovery: " +  ex.getMessage());
		}

		return result;
	}

	/**
	 * Turns on/off NFC
	 *
	 * @param mode
	 * @return Result of the operation.
	 */
	@Override
	public boolean setNfcOn(boolean mode, Util.InstanceType instance) throws NotSupportedException {
		NfcPolicy nfcPolicy = enterpriseDeviceManager.getNfcPolicy();
		boolean result      = false;

		try {
			// Returns true without changes when NFC is already in the requested on/off state.
			boolean currentState = nfcPolicy.isNFCStarted();
			//Need to setState when states are different
			if (currentState != mode)
			{
				//State changes are not allowed: allow them temporarily to start/stop NFC.
				if (nfcPolicy.isNFCStateChangeAllowed() == false) {
					// When state changes are blocked, they are allowed only around startNFC and
					// blocked again afterwards, so the lock still holds after NFC is switched.
					nfcPolicy.allowNFCStateChange(true);
					result = nfcPolicy.startNFC(mode);
					nfcPolicy.allowNFCStateChange(false);
				} else {
					result = nfcPolicy.startNFC(mode);
				}
			} else { result = true; }

		} catch (SecurityException secException) {
			AppLogger.warning(TAG,  "SecurityException at allowNfc: " + secException);
		} catch (Exception ex) {
			AppLogger.warning(TAG, "Exception at allowNfc: " +  ex.getMessage());
		}

		return result;
	}
}
