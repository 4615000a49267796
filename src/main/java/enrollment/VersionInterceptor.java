/*
 * An OkHttp interceptor that passes each request on unchanged, logs the server's "v" response
 * header values when any are present, and returns the response as received.
 */
package enrollment;

import android.content.Context;
import android.util.Log;

import com.lannomex.android.bormdm.app.PrefManager;
import com.squareup.okhttp.Interceptor;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.io.IOException;

public class VersionInterceptor implements Interceptor {
    private PrefManager prefs;
    private Context context;

    public VersionInterceptor(Context c) {
        context = c;
        prefs = new PrefManager(c);
    }

    @Override
    public Response intercept(Chain chain) throws IOException {
        Request original = chain.request();
        Response response = chain.proceed(original);
        // headers returns every value of "v", so an absent header gives an empty list and no log
        // line.
        if (!response.headers("v").isEmpty()) {
            Log.d("TODO", "intercept server version: " + response.headers("v"));
        }
        return response;
    }
}
