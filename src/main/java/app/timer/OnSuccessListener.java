/*
 * Callback that SuccessCounter calls once its seventh tick arrives in time.
 */
package app.timer;

public interface OnSuccessListener {
    void onSuccess();
}
