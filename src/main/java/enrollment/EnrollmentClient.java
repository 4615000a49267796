/*
 * Talks to the enrollment server. Each public method builds an EnrollmentApi for the URL from
 * Util.getServerUrl, sends one request identified by device ids, and stores what comes back in
 * PrefManager. The init methods differ only in their request interceptor: the plain api uses
 * HeaderInterceptor, while the QR, Knox and zero-touch apis attach the token they are given.
 * Sign-in methods store the agreement, then the login fields, then the Android Enterprise fields
 * after the call returns. Status methods return true only for a "success" status. checkMdmVersion
 * alone targets a URL passed in rather than the stored one.
 */
package enrollment;

import android.content.Context;
import android.text.TextUtils;

import com.lannomex.android.bormdm.app.AndroidHelper;
import com.lannomex.android.bormdm.app.AppLogger;
import com.lannomex.android.bormdm.app.FileUtils;
import com.lannomex.android.bormdm.app.PrefManager;
import com.lannomex.android.bormdm.app.RestResult;
import com.lannomex.android.bormdm.app.Util;
import com.lannomex.android.bormdm.app.crypto.OkClientFactory;
import com.lannomex.android.bormdm.app.enrollment.AccessKeyUpdateRequest;
import com.lannomex.android.bormdm.app.enrollment.AndroidEnterpriseTokenRequest;
import com.lannomex.android.bormdm.app.enrollment.AndroidEnterpriseTokenResult;
import com.lannomex.android.bormdm.app.enrollment.AndroidEnterpriseWorkAccountAddResult;
import com.lannomex.android.bormdm.app.enrollment.AuthenticationRequest;
import com.lannomex.android.bormdm.app.enrollment.AuthenticationResult;
import com.lannomex.android.bormdm.app.enrollment.EnrollmentRequest;
import com.lannomex.android.bormdm.app.enrollment.GcmRegIdUpdateRequest;
import com.lannomex.android.bormdm.app.enrollment.GooglePlayDeviceIdUpdateRequest;
import com.lannomex.android.bormdm.app.enrollment.LogoutRequest;
import com.lannomex.android.bormdm.app.enrollment.MigrateServerRequest;
import com.lannomex.android.bormdm.app.enrollment.QrCodeAuthenticationRequest;
import com.lannomex.android.bormdm.app.enrollment.ResetPasswordTokenRequest;
import com.lannomex.android.bormdm.app.enrollment.SamsungKnoxAuthenticationRequest;
import com.lannomex.android.bormdm.app.enrollment.ZeroTouchAuthenticationRequest;
import com.lannomex.android.bormdm.app.pushmessage.handlers.UnenrollHandler;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit.Callback;
import retrofit.RequestInterceptor;
import retrofit.RestAdapter;
import retrofit.RetrofitError;
import retrofit.client.Response;
import retrofit.mime.TypedInput;

public class EnrollmentClient {
    /**
     * Rebuilt by initApi before each request, so it follows the currently stored server URL and
     * the profile flag of that call.
     */
    private EnrollmentApi api;
    private RestAdapter restAdapter = null;
    private final Context context;
    private PrefManager preferences;

	/**
	 * Like knoxApi and zeroTouchApi below, this is built with its own token interceptor and used
	 * only by the matching authenticate method.
	 */
	private EnrollmentApi qrApi;

	private EnrollmentApi knoxApi;

	private EnrollmentApi zeroTouchApi;
	/**
	 * Created on the first device-removed response and reused afterwards.
	 */
	private UnenrollHandler unenrollHandler;

	public EnrollmentClient(Context context) {
        this.context = context;
        this.preferences = new PrefManager(context);
    }

	public EnrollmentClient(Context context,PrefManager p) {
		this.context = context;
		this.preferences = p;
	}

    /**
     * Returns an EnrollmentApi bound to serverUrl. A HeaderInterceptor carrying isSecondaryProfile
     * is built only when no interceptor is passed, so the flag has no effect for the
     * explicit-token callers.
     */
    private EnrollmentApi createService(String serverUrl, RequestInterceptor interceptor, boolean isSecondaryProfile) {
        if (restAdapter == null) {
	    	if (interceptor == null)
	    		interceptor = new HeaderInterceptor(new AndroidHelper(context), isSecondaryProfile);

	    	// A new adapter is built on every call; the shared one is never stored
	    	return new RestAdapter.Builder()
			.setEndpoint(serverUrl)
			.setLogLevel(RestAdapter.LogLevel.BASIC).setLog(new RestAdapter.Log() {
			    @Override
			    public void log(String s) {
			            // At BASIC level Retrofit writes each request line and response status
			            // through this log.
			            AppLogger.d("EnrollmentClient", s);
			    }
			})
	        .setClient(new OkClientFactory(context).createDefaultClient())
			.setRequestInterceptor(interceptor)
			.build()
			.create(EnrollmentApi.class);
        }
        
        return restAdapter.create(EnrollmentApi.class);
    }

    /**
     * Copies the agreement id, path and name from the sign-in result.
     * ActivityNavigator.shouldLockDevice returns false while an agreement id is stored.
     */
    private void saveAgreement(AuthenticationResult result) {
    	preferences.setAgreementToBeSigned(result.getAgreementId());
    	preferences.setAgreementPath(result.getAgreementPath());
    	preferences.setAgreementName(result.getAgreementName());
    }

	/**
	 * Each field is written only when non-empty, so an empty value from the server keeps the value
	 * stored earlier.
	 */
	private void saveAndroidEnterpriseUser(AuthenticationResult result) {
		if (result != null && !TextUtils.isEmpty(result.getAndroidEnterpriseUserToken()))
			preferences.setAndroidEnterpriseAuthToken(result.getAndroidEnterpriseUserToken());

		if (result != null && !TextUtils.isEmpty(result.getAndroidEnterpriseUserId()))
			preferences.setAndroidEnterpriseUserId(result.getAndroidEnterpriseUserId());
	}


	private void saveAndroidEnterpriseToken(AndroidEnterpriseTokenResult result, String deviceSerial) {
		// These flags record what this response stored. Work account setup starts only when both
		// the token and the user id arrived in the same response.
		boolean isTokenSaved = false, isUserIdSaved = false;

		if (result != null && !TextUtils.isEmpty(result.getToken())) {
			preferences.setAndroidEnterpriseAuthToken(result.getToken());
			isTokenSaved = true;
		}

		if (result != null && !TextUtils.isEmpty(result.getUserId())) {
			preferences.setAndroidEnterpriseUserId(result.getUserId());
			isUserIdSaved = true;
		}

		if (isUserIdSaved && isTokenSaved) {
			// Start work account setup
			AndroidHelper androidHelper = new AndroidHelper(context);
			androidHelper.startWorkAccountSetup();
		}

	}

    private void saveAuthenticationResult(AuthenticationResult result, String serverUrl) {
    	// The server URL is stored even when the result carries no tokens.
    	preferences.setServerUrl(serverUrl);
    	// Login fields are written only when both the token and the no-user token are present;
    	// otherwise the stored user and tokens stay as they were.
    	if (result != null && result.getToken() != null && result.getNoUserToken()!=null) {
    		preferences.setUserName(result.getUser().getUsername());
    		preferences.setDisplayName(result.getUser().getDisplayName());
    		preferences.setJwtToken(result.getToken());
    		preferences.setJwtNoUserToken(result.getNoUserToken());
    		preferences.setFirstTimeNoUser(true);
    		preferences.setInitialLoginCompleted(true);
    	}
    }
    
    /**
     * Returns false when no server URL is stored and leaves api unchanged. Each caller then logs
     * and returns early with false or nothing.
     */
    private boolean initApi(boolean isSecondaryProfile) {
        String serverUrl = Util.getServerUrl(context);
    	if(serverUrl != null) {
    		api = createService(serverUrl, null, isSecondaryProfile);
    		return true;
    	} else {
    		return false;
    	}
    }

	private boolean initQrApi(String noUserToken) {
		String serverUrl = Util.getServerUrl(context);
		if(serverUrl != null) {
			// Passes the no-user token through a dedicated interceptor. The false flag is ignored
			// because an interceptor is supplied.
			qrApi = createService(serverUrl, new ExplicitTokenInterceptor(new AndroidHelper(context), noUserToken), false);
			return true;
		} else {
			return false;
		}
	}

	private boolean initKnoxApi(String jwtToken) {
		String serverUrl = Util.getServerUrl(context);
		if(serverUrl != null) {
			knoxApi = createService(serverUrl, new ExplicitTokenRequestInterceptor(new AndroidHelper(context), jwtToken), false);
			return true;
		} else {
			return false;
		}
	}

	private boolean initZeroTouchApi(String jwtToken) {
		String serverUrl = Util.getServerUrl(context);
		if(serverUrl != null) {
			zeroTouchApi = createService(serverUrl, new KeyedProfile(new AndroidHelper(context), jwtToken), false);
			return true;
		} else {
			return false;
		}
	}

	/**
	 * True only for an HTTP 400 whose JSON body has a "message" exactly equal to the
	 * device-not-found text. No response (a network failure), any other status, or a body without
	 * "message" gives false.
	 */
	private boolean isDeviceRemoved(RetrofitError e) {
		if (e.getResponse() != null) {
			int status = e.getResponse().getStatus();
			AppLogger.w("EnrollmentClient", "status=" + status);
			if (status == 400) {
				TypedInput typedInput = e.getResponse().getBody();
				try {
					FileUtils converter = new FileUtils();
					String bodyString = converter.readResponseBody(typedInput);
					JSONObject object = new JSONObject(bodyString);
					String message = object.getString("message");
					if (message.equals("Device Could Not Be Found"))
						return true;
				} catch (JSONException e1) {
					// A body that is not JSON, or that lacks the key, ends up here and counts as
					// not removed.
					AppLogger.e("EnrollmentClient", "JSONException", e1);
				}
			}
		}

		return false;
	}

    public boolean updateGooglePlayDeviceId(GooglePlayDeviceIdUpdateRequest request){
    	if (!initApi(false)) {
    		AppLogger.w("EnrollmentClient", "Server url is not set before enroll!");
    		return false;
    	}
    	
    	AndroidHelper androidHelper = new AndroidHelper(context); 
    	String deviceId = androidHelper.getDeviceSerial();
    	try {
        	// Comparing against the "success" literal means a null status gives false instead of
        	// throwing.
        	return ("success".equals(api.updateGooglePlayDeviceId(deviceId, request).getStatus()));
    	} catch (RetrofitError e) {
			AppLogger.e("EnrollmentClient", "updateGooglePlayDeviceId: ", e);
    	}
    	
    	return false;
    }
   
	public void authenticateWithQrCode(String qrCode, String noUserToken, String serverUrl, String contactInfo) {
		if (!initQrApi(noUserToken)) {
			AppLogger.w("EnrollmentClient", "Server url is not set before authenticate!");
			return;
		}

		AndroidHelper androidHelper = new AndroidHelper(context);
		String deviceId = androidHelper.getDeviceSerial();
		boolean needsReenrollment = androidHelper.needsReenrollment();

		QrCodeAuthenticationRequest request = new QrCodeAuthenticationRequest(qrCode, deviceId, needsReenrollment, contactInfo);
		// Blocking call. A RetrofitError is not caught here, so it reaches the caller and nothing
		// is saved.
		AuthenticationResult result = qrApi.signInWithQrCode(request);
		// The connection time is recorded only after the server has answered.
		preferences.setLastConnectionTime(System.currentTimeMillis());
		saveAgreement(result);
		saveAuthenticationResult(result, serverUrl);
		saveAndroidEnterpriseUser(result);
	}

	public void authenticateWithKnox(String jwtToken, String serverUrl) {
		if(!initKnoxApi(jwtToken)) {
			AppLogger.w("EnrollmentClient", "Server url is not set before authenticate!");
			return;
		}

		AppLogger.d("EnrollmentClient", "authenticate for KME token");
		AndroidHelper androidHelper = new AndroidHelper(context);
		// The Knox and zero-touch paths send getDeviceId and getSerialNumber instead of the
		// getDeviceSerial value used by the other calls.
		String imei = androidHelper.getDeviceId();
		String serialNumber = androidHelper.getSerialNumber();
		boolean needsReenrollment = androidHelper.needsReenrollment();
		SamsungKnoxAuthenticationRequest request = new SamsungKnoxAuthenticationRequest(imei, serialNumber, needsReenrollment);
		AuthenticationResult result = knoxApi.enrollSamsungKnox(request);
		preferences.setLastConnectionTime(System.currentTimeMillis());
		saveAgreement(result);
		saveAuthenticationResult(result, serverUrl);
		saveAndroidEnterpriseUser(result);
	}
	
	/**
	 * Same flow as authenticateWithQrCode, but with email and password over the default header
	 * interceptor. The last request argument is fixed at false.
	 */
	public void authenticate(String email, String password, String serverUrl, String contactInfo) {
        if (!initApi(false)) {
        	//serviceServerUrl is not set to prefs! apis can't call!
        	AppLogger.w("EnrollmentClient", "Server url is not set before authenticate!");
        	return;
        }

    	AppLogger.d("EnrollmentClient", "authenticate for " + email);
    	AndroidHelper androidHelper = new AndroidHelper(context);
    	String deviceId = androidHelper.getDeviceSerial();
    	boolean needsReenrollment = androidHelper.needsReenrollment();
    	AuthenticationRequest request = new AuthenticationRequest(email, password, deviceId, contactInfo, needsReenrollment, false);
    	AuthenticationResult result = api.signIn(request);
    	preferences.setLastConnectionTime(System.currentTimeMillis());
    	saveAgreement(result);
    	saveAuthenticationResult(result, serverUrl);
		saveAndroidEnterpriseUser(result);

    }

	/**
	 * Same steps as authenticateWithKnox, using the zero-touch endpoint and its own interceptor.
	 */
	public void authenticateWithZeroTouch(String jwtToken, String serverUrl) {
		if(!initZeroTouchApi(jwtToken)) {
			AppLogger.w("EnrollmentClient", "Server url is not set before authenticate!");
			return;
		}

		AppLogger.d("EnrollmentClient", "authenticate for Zero Touch token");
		AndroidHelper androidHelper = new AndroidHelper(context);
		String imei = androidHelper.getDeviceId();
		String serialNumber = androidHelper.getSerialNumber();
		boolean needsReenrollment = androidHelper.needsReenrollment();
		ZeroTouchAuthenticationRequest request = new ZeroTouchAuthenticationRequest(imei, serialNumber, needsReenrollment);
		AuthenticationResult result = zeroTouchApi.enrollZeroTouch(request);
		preferences.setLastConnectionTime(System.currentTimeMillis());
		saveAgreement(result);
		saveAuthenticationResult(result, serverUrl);
		saveAndroidEnterpriseUser(result);
	}
    
	/**
	 * Asynchronous, and the result reaches listener. It reads the Android Enterprise user id that
	 * the sign-in methods store, so calling it before sign-in sends whatever value was stored
	 * earlier.
	 */
	public void enroll(String enrollmentCompletedEmailAddress, Callback<RestResult> listener, String email, String password) {
        if (!initApi(false)) {
        	//serviceServerUrl is not set to prefs! apis can't call!
        	AppLogger.w("EnrollmentClient", "Server url is not set before enroll!");
        	return;
        }

        AndroidHelper androidHelper = new AndroidHelper(context);
    	String deviceManagementMode = Util.getDeviceManagementMode(context);
    	String profileType = Util.getProfileValue(context);
    	String deviceId = androidHelper.getDeviceSerial();
    	// A work profile is reported as device owner too.
    	boolean isDeviceOwner = Util.isDeviceOwner(context) || Util.isWorkProfile(context);
		String androidId = androidHelper.getAndroidId();
		String androidEnterpriseUserId = preferences.getAndroidEnterpriseUserId();
		String agreementId = preferences.getAgreementId();
    	
    	EnrollmentRequest request = new EnrollmentRequest(enrollmentCompletedEmailAddress, deviceManagementMode, profileType, deviceId, email, password, isDeviceOwner, androidId, androidEnterpriseUserId, agreementId);
		api.registerDevice(request, listener);
    }

    /**
     * Returns the settings JSON, or null when no URL is stored, the call fails or the data is not
     * JSON. The header interceptor gets the secondary-profile flag true, while the query flag
     * comes from isParentDeviceOwner.
     */
    public JSONObject getAllSettings(boolean requestApps) {
    	JSONObject settingsJson = null;
    	if(initApi(true)) {
	    	try {
	    		AndroidHelper androidHelper = new AndroidHelper(context);
	    		String deviceId = androidHelper.getDeviceSerial();
	    		final RestResult result = api.getDefaultSettings(deviceId, requestApps, preferences.isParentDeviceOwner());
	    		preferences.setLastConnectionTime(System.currentTimeMillis());
				String settingsStr = result.getData();

				settingsJson = new JSONObject(settingsStr);
				AppLogger.v("EnrollmentClient", "new all settings=" + settingsJson);
				// The flag is set only after the JSON parsed, so a failed call leaves it as it
				// was.
				if (requestApps)
					preferences.setDefaultSettingsAndAppsRequested(true);
				
			} catch (JSONException e) {
				AppLogger.e("EnrollmentClient", "JSONException at getAllSettings!", e);
			} catch (NullPointerException e) {
				// Covers a null result or null data from the server.
				AppLogger.e("EnrollmentClient", "NullPointerException at getAllSettings!", e);
			} catch (RetrofitError e) {
				// A 400 reporting an unknown device triggers local unenrollment through
				// UnenrollHandler instead of just logging the error.
				if (isDeviceRemoved(e)) {
					AppLogger.info("EnrollmentClient", "Device is removed from the server");
					if (unenrollHandler == null)
						unenrollHandler = new UnenrollHandler(context, null);
					unenrollHandler.run();
				} else
					AppLogger.e("EnrollmentClient", "RetrofitError at syncSettings", e);
			}
	    } else {
	    	AppLogger.w("EnrollmentClient", "Server url is not set before getAllSettings!");
	    }

    	return settingsJson;
    }

	/**
	 * Asynchronous. On success the token and user id are stored and work account setup may start;
	 * a failure is only logged.
	 */
	public void getAndroidEnterpriseCredentials() {
		if (!initApi(false)) {
			//serviceServerUrl is not set to prefs! apis can't call!
			AppLogger.w("EnrollmentClient", "Server url is not set before enroll!");
			return;
		}

		AndroidHelper androidHelper = new AndroidHelper(context);
		// Declared final so the anonymous callback can capture it.
		final String deviceId = androidHelper.getDeviceSerial();
		AndroidEnterpriseTokenRequest request = new AndroidEnterpriseTokenRequest(preferences.getUserName(), deviceId);
		api.requestAndroidEnterpriseToken(request, new Callback<AndroidEnterpriseTokenResult>() {
			@Override
			public void success(AndroidEnterpriseTokenResult androidEnterpriseTokenResult, Response response) {
				AppLogger.i("EnrollmentClient", "getAndroidEnterpriseCredentials success");

				saveAndroidEnterpriseToken(androidEnterpriseTokenResult, deviceId);
			}

			@Override
			public void failure(RetrofitError error) {
				AppLogger.e("EnrollmentClient", "failure: ", error);
			}
		});
	}
    
    /**
     * When no server URL is stored, nothing is sent, nothing is logged and listener is never
     * called.
     */
    public void getContactInformation(Callback<RestResult> listener) {
    	if(initApi(true)) {
    		try {
				api.getContactInfo(listener);
			} catch (RetrofitError e) {
				AppLogger.e("EnrollmentClient", "getContactInformation: ", e);
			}
    	}
    }
    
	/**
	 * Builds the api with the secondary-profile header flag set. The server's answer reaches
	 * listener.
	 */
	public void logout(Callback<RestResult> listener) {
		if (!initApi(true)) {
			// serviceServerUrl is not set to prefs! apis can't call!
			AppLogger.w("EnrollmentClient", "Server url is not set before logout!");
			return;
		}

		AndroidHelper androidHelper = new AndroidHelper(context);
		String deviceId = androidHelper.getDeviceSerial();
		LogoutRequest request = new LogoutRequest(deviceId);

		api.logout(request, listener);
	}

	/**
	 * Returns false without sending anything when no JWT token is held, and true only for a
	 * "success" status.
	 */
	public boolean migrateServer(MigrateServerRequest migrateServerRequest){
    	if (!initApi(false)) {
    		// serviceServerUrl is not set to prefs! apis can't call!
    		AppLogger.w("EnrollmentClient", "Server url is not set before enroll!");
    		return false;
    	}
    	
    	AndroidHelper androidHelper = new AndroidHelper(context);
    	String deviceId = androidHelper.getDeviceSerial();
    	try {
    		String token = androidHelper.getJwtToken();
    		if (token != null)
    			return "success".equals(api.migrateServer(deviceId, migrateServerRequest).getStatus());
    	} catch (RetrofitError e) {
			AppLogger.e("EnrollmentClient", "migrateServer: ", e);
    	}
    	
    	return false;		
	}
	
	/**
	 * Builds a one-off adapter for the URL passed in, so it does not need a stored server URL. No
	 * request interceptor is set, so none of the header or token interceptors apply.
	 */
	public void checkMdmVersion(String serverUrl, Callback<Response> listener) {
        // Use backup api
        RestAdapter restAdapter = new RestAdapter.Builder()
			.setEndpoint(serverUrl)
			.setLogLevel(RestAdapter.LogLevel.BASIC).setLog(new RestAdapter.Log() {
			    @Override
			    public void log(String s) {
			            AppLogger.d("EnrollmentClient", s);
			    }
			})
			.setClient(new OkClientFactory(context).createBackupClient(5))
			.build();
        
        final EnrollmentApi apiTemp = restAdapter.create(EnrollmentApi.class);   

        apiTemp.getMdmVersion(listener);
    }

	public boolean sendComplianceStatus(String complianceInfo) {
		if (!initApi(false)) {
			AppLogger.w("EnrollmentClient", "Server url is not set before enroll!");
			return false;
		}

		AndroidHelper androidHelper = new AndroidHelper(context);
		String deviceId = androidHelper.getDeviceSerial();
		try {
			// A complianceInfo string that does not parse gives false and sends nothing.
			JSONObject jsonObject = new JSONObject(complianceInfo);

			return ("success".equals(api.sendComplianceData(deviceId, jsonObject).getStatus()));
		} catch (RetrofitError e) {
			AppLogger.e("EnrollmentClient", "sendComplianceData: ", e);
		}catch(JSONException e){
			e.printStackTrace();
		}

		return false;
	}

	public boolean sendResetToken(String token){
		if (!initApi(false)) {
			//serviceServerUrl is not set to prefs! apis can't call!
			AppLogger.w("EnrollmentClient", "Server url is not set before enroll!");
			return false;
		}

		AndroidHelper androidHelper = new AndroidHelper(context);
		String deviceId = androidHelper.getDeviceSerial();
		try {
			ResetPasswordTokenRequest request = new ResetPasswordTokenRequest(token);

			return ("success".equals(api.sendResetPasswordToken(deviceId, request).getStatus()));
		} catch (RetrofitError e) {
			AppLogger.e("EnrollmentClient", "sendResetPasswordToken: ", e);
		}

		return false;
	}

	/**
	 * Sends the device's access key; true only when the server answers "success". Errors are
	 * logged and give false, so the caller keeps the old key and tries again.
	 */
	public boolean sendAccessKey(String accessKey) {
		if (!initApi(false)) {
			AppLogger.w("EnrollmentClient", "Server url is not set before sendAccessKey!");
			return false;
		}

		AndroidHelper androidHelper = new AndroidHelper(context);
		String deviceId = androidHelper.getDeviceSerial();
		try {
			return "success".equals(api.updateAccessKey(deviceId, new AccessKeyUpdateRequest(accessKey)).getStatus());
		} catch (RetrofitError e) {
			AppLogger.e("EnrollmentClient", "sendAccessKey: ", e);
		}

		return false;
	}

	/**
	 * The blocking call's result is ignored; errors are logged and the caller gets no status.
	 */
	public void sendWorkAccountAddResult(String workAccountName, boolean isAccountAdded) {
		if (!initApi(false)) {
			//serviceServerUrl is not set to prefs! apis can't call!
			AppLogger.w("EnrollmentClient", "Server url is not set before enroll!");
			return;
		}

		AndroidHelper androidHelper = new AndroidHelper(context);
		String deviceId = androidHelper.getDeviceSerial();
		AndroidEnterpriseWorkAccountAddResult request = new AndroidEnterpriseWorkAccountAddResult(workAccountName, deviceId, isAccountAdded);
		try {
			api.postWorkAccountStatus(request);
		} catch (RetrofitError e) {
			AppLogger.e("EnrollmentClient", "sendWorkAccountAddResult: ", e);
		}
	}

	/**
	 * Same shape as migrateServer: no request is sent unless a JWT token is held.
	 */
	public boolean updateGcmRegId(GcmRegIdUpdateRequest gcmRegIdUpdateRequest){
		if (!initApi(false)) {
			//serviceServerUrl is not set to prefs! apis can't call!
			AppLogger.w("EnrollmentClient", "Server url is not set before enroll!");
			return false;
		}

		AndroidHelper androidHelper = new AndroidHelper(context);
		String deviceId = androidHelper.getDeviceSerial();
		try {
			String token = androidHelper.getJwtToken();
			if (token != null)
				return ("success".equals(api.updateGcmRegId(deviceId, gcmRegIdUpdateRequest).getStatus()));
		} catch (RetrofitError e) {
			AppLogger.e("EnrollmentClient", "updateGcmRegId: ", e);
		}

		return false;
	}

}
