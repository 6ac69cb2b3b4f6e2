/*
 * Callbacks for reporting progress, enabled state, text, toasts and errors to a UI, and for
 * dismissing it.
 */
package app.notification;

public interface UiCallback {
    void setProgress(float progress);
    void setEnabled(boolean enabled);
    void showText(String text);
    void showToast(String text);
    void showError(String error);
    void dismiss();
}
