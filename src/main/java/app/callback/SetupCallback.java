/*
 * Hook receiving an HTTP server request and response; EndingSetupCallback ends the response at
 * once and writes nothing itself.
 */
package app.callback;

import com.koushikdutta.async.http.server.AsyncHttpServerResponse;
import com.koushikdutta.async.http.server.AsyncHttpServerRequest;

public interface SetupCallback {
  void onSetup(AsyncHttpServerRequest request, AsyncHttpServerResponse response);

  class EndingSetupCallback implements SetupCallback {
    @Override
    public void onSetup(AsyncHttpServerRequest request, AsyncHttpServerResponse response) {
      response.end();
    }
  }
}
