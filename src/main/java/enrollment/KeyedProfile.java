/*
 * Supplies a fixed key, given at construction, as the current token for HeaderInterceptor, passing
 * false to its constructor.
 */
package enrollment;

import com.lannomex.android.bormdm.app.AndroidHelper;

public class KeyedProfile extends HeaderInterceptor {
  private final String key;

    public KeyedProfile(AndroidHelper helper, String key) {
        super(helper, false);
        this.key = key;
    }

    @Override
    String currentToken() {
        return key;
    }
}
