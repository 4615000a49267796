/*
 * Sends the shared request headers but authorizes with the fixed token given at construction
 * instead of the stored JWT; a null token or "-" omits Authorization.
 */
package enrollment;

import com.lannomex.android.bormdm.app.AndroidHelper;

public class ExplicitTokenInterceptor extends HeaderInterceptor{
    private final String token;

    public ExplicitTokenInterceptor(AndroidHelper policy, String token) {
        super(policy, false);
        this.token = token;
    }

    @Override
    String currentToken() {
        return token;
    }
}
