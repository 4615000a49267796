package app.callback;

import com.koushikdutta.async.g_2;
import com.koushikdutta.async.i_2;

public interface SetupCallback {
  void onSetup(i_2 request, g_2 response);

  /**
   * Setup step that ends the response at once without writing anything.
   */
  class EndingSetupCallback implements SetupCallback {
    @Override
    public void onSetup(i_2 headers, g_2 response) {
      response.A();
    }
  }
}
