/*
 * Declares the enrollment server's REST endpoints for Retrofit, which turns each method into an
 * HTTP request. Methods that take a Callback send in the background and report through success or
 * failure. The others block the calling thread, return the parsed body and throw RetrofitError on
 * network or HTTP failure. Most device calls put the device id into the {udid} path segment.
 */
package enrollment;

import com.lannomex.android.bormdm.app.RestResult;
import com.lannomex.android.bormdm.app.enrollment.AccessKeyUpdateRequest;
import com.lannomex.android.bormdm.app.enrollment.AndroidEnterpriseTokenRequest;
import com.lannomex.android.bormdm.app.enrollment.AndroidEnterpriseTokenResult;
import com.lannomex.android.bormdm.app.enrollment.AndroidEnterpriseWorkAccountAddResult;
import com.lannomex.android.bormdm.app.enrollment.AppInstalledUpdatedRequest;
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

import org.json.JSONObject;

import retrofit.Callback;
import retrofit.client.Response;
import retrofit.http.Body;
import retrofit.http.GET;
import retrofit.http.POST;
import retrofit.http.PUT;
import retrofit.http.Path;
import retrofit.http.Query;

public interface EnrollmentApi  {
    /**
     * Asynchronous. EnrollmentClient.enroll builds this body from device ids and stored settings.
     */
    @POST("/devices")
    void registerDevice(@Body EnrollmentRequest request, Callback<RestResult> callback);

    /**
     * Hands back the raw Response instead of a parsed body, so the listener reads the body itself.
     */
    @GET("/mdmVersion")
    void getMdmVersion(Callback<Response> token);

    @PUT("/devices/{udid}/androidPushId")
    RestResult updateGcmRegId(@Path("udid") String udid, @Body GcmRegIdUpdateRequest gcmRegIdUpdateRequest);

    /**
     * Both booleans are added as query parameters. The settings come back in the RestResult data
     * as a JSON string, which getAllSettings parses.
     */
    @GET("/devices/{udid}/defaultsettings")
    RestResult getDefaultSettings(@Path("udid") String udid, @Query("sendApps") boolean sendApps, @Query("isSecondaryProfile") boolean isSecondaryProfile);

    /**
     * Blocking. Each of the four sign-in calls returns an AuthenticationResult, and
     * EnrollmentClient stores its agreement, token, user and Android Enterprise fields.
     */
    @POST("/auth/signin")
    AuthenticationResult signIn(@Body AuthenticationRequest authenticationRequest);

    @POST("/qrcode/signin")
    AuthenticationResult signInWithQrCode(@Body QrCodeAuthenticationRequest authenticationRequest);

	@POST("/samsungKnox/enroll")
	AuthenticationResult enrollSamsungKnox(@Body SamsungKnoxAuthenticationRequest authenticationRequest);

	@POST("/androidEnterprise/zeroTouch/enroll")
	AuthenticationResult enrollZeroTouch(@Body ZeroTouchAuthenticationRequest authenticationRequest);

	/**
	 * The callback's result holds the token and user id that are stored before work account setup
	 * can start.
	 */
	@POST("/androidEnterprise/userToken")
	void requestAndroidEnterpriseToken(@Body AndroidEnterpriseTokenRequest request, Callback<AndroidEnterpriseTokenResult> cb);

	@PUT("/devices/{udid}/enterpriseDeviceId")
	RestResult updateGooglePlayDeviceId(@Path("udid") String udid, @Body GooglePlayDeviceIdUpdateRequest enterpriseDeviceIdUpdateRequest);

	@POST("/devices/{udid}/migrate")
	RestResult migrateServer(@Path("udid") String udid, @Body MigrateServerRequest migrateServerRequest);

    /**
     * Asynchronous. The device id travels in the body here rather than in a path segment.
     */
    @POST("/devices/logout")
    void logout(@Body LogoutRequest logoutRequest, Callback<RestResult> cb);

	@POST("/devices/{udid}/resetPasswordToken")
	RestResult sendResetPasswordToken(@Path("udid") String udid, @Body ResetPasswordTokenRequest resetPasswordTokenRequest);

	@PUT("/devices/{udid}/accessKey")
	RestResult updateAccessKey(@Path("udid") String udid, @Body AccessKeyUpdateRequest accessKeyUpdateRequest);

	/**
	 * sendComplianceStatus parses the caller's string into this JSONObject before sending it.
	 */
	@POST("/devices/{udid}/compliance")
	RestResult sendComplianceData(@Path("udid") String udid, @Body JSONObject complianceRequest);
    
    @GET("/systemsettings/contactItInfo")
    void getContactInfo(Callback<RestResult> cb);

	/**
	 * Blocking. EnrollmentClient ignores the returned result and only logs errors.
	 */
	@POST("/androidEnterprise/userTokenStatus")
	RestResult postWorkAccountStatus(@Body AndroidEnterpriseWorkAccountAddResult workAccountAddResult);

	/**
	 * isSecondaryProfile is sent as a query flag, as for getDefaultSettings.
	 */
	@POST("/devices/{udid}/appInstalled/{packageName}")
	void updateAppInstalled(@Path("udid") String udid, @Path("packageName") String packageName, @Query("isSecondaryProfile") boolean isSecondaryProfile, @Body AppInstalledUpdatedRequest body, Callback<RestResult> cb);
}
