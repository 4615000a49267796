/*
 * Completion callback taking an Exception; NoOpCallback ignores every call.
 */
package app.callback;

public interface CompletedCallback {
  void onCompleted(Exception e);

  public static class NoOpCallback implements CompletedCallback {
    @Override
    public void onCompleted(Exception ex) {
    }
  }

}
