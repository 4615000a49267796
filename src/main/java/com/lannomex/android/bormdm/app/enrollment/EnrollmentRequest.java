/*
 * Carries device enrollment data: registration id, API type, Samsung SDK version, UDID, status,
 * public key, Google Play device id, enterprise user id and agreement id, plus an environment
 * label chosen from a flag.
 */
package com.lannomex.android.bormdm.app.enrollment;

import com.lannomex.android.bormdm.app.BaseRequest;

public class EnrollmentRequest extends BaseRequest {
    private final String registrationId;
    private final String deviceApiType;
    private final String samsungSdkVer;
    private final String UDID;
    private final String status;
    private final String publicKey;
    private final String environment;
    private final String androidEnterpriseUserId;
    private final String googlePlayDeviceId;
    private final String agreementID;

    /**
     * The two possible values of environment; the constructor stores one or the other and nothing
     * else.
     */
    private static final String ENVIRONMENT_ANDROID = "Android";
    private static final String ENVIRONMENT_ANDROID_ENTERPRISE = "Android Enterprise";

    public EnrollmentRequest(String registrationId, String deviceApiType, String samsungSdkVer,
                             String UDID, String status, String publicKey, boolean isAndroidEnterprise, String googlePlayDeivceId,
                             String androidEnterpriseUserId, String agreementId) {
        this.registrationId = registrationId;
        this.deviceApiType = deviceApiType;
        this.samsungSdkVer = samsungSdkVer;
        this.UDID = UDID;
        this.status = status;
        this.publicKey = publicKey;
        // Derives the label from the flag: true gives "Android Enterprise", false gives "Android";
        // the boolean itself is not kept.
        this.environment = isAndroidEnterprise ? ENVIRONMENT_ANDROID_ENTERPRISE : ENVIRONMENT_ANDROID;
        this.googlePlayDeviceId = googlePlayDeivceId;
        this.androidEnterpriseUserId = androidEnterpriseUserId;
        this.agreementID = agreementId;
    }

    public String getRegistrationId() {
        return registrationId;
    }

    public String getUDID() {
        return UDID;
    }
}
