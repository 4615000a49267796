/*
 * Adds headers to each outgoing Retrofit request: a bearer token when one is available,
 * device-owner and company-owned flags from AndroidHelper, and the app version code. Subclasses
 * change only the token, by overriding currentToken.
 */
package enrollment;

import com.lannomex.android.bormdm.app.AndroidHelper;

import retrofit.RequestInterceptor;

public class HeaderInterceptor implements RequestInterceptor {
    private final boolean workProfile;
    private final AndroidHelper policy;


    public HeaderInterceptor(AndroidHelper policy, boolean workProfile) {
        this.policy = policy;
        this.workProfile = workProfile;
    }

    private void addDeviceOwnerHeader(RequestFacade request, boolean isDeviceOwner) {
        request.addHeader("device-owner-work-profile", String.valueOf(isDeviceOwner));
    }

    private void addCompanyOwnedHeader(RequestFacade request, boolean isCompanyOwned) {
        request.addHeader("company-owned-work-profile", String.valueOf(isCompanyOwned));
    }


    @Override
    public void intercept(RequestFacade request) {
        String token = currentToken();
        // A null token or the value "-" sends the request without Authorization; the other three
        // headers are always added.
        if (token != null && !token.equals("-")) {
            addAuthHeader(request, token);
        }
        addDeviceOwnerHeader(request, policy.isEnrolled());
        addCompanyOwnedHeader(request, policy.isManagedDevice());
        addVersionHeader(request);

    }

    private void addAuthHeader(RequestFacade request, String token) {
        request.addHeader("Authorization", "Bearer " + token);
    }

    private void addVersionHeader(RequestFacade request) {
        request.addHeader("v", String.valueOf(policy.getVersionCode()));
    }

    /**
     * With workProfile true the temporary JWT is used; otherwise the regular one is used.
     */
    String currentToken() {
        return workProfile ? policy.getTempJwtToken() : policy.getJwtToken();
    }
}
