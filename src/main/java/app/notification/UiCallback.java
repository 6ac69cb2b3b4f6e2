package app.notification;

/**
 * Methods through which work reports progress, messages and completion to a UI.
 */
public interface UiCallback {
    void setProgress(float f);
    void setEnabled(boolean param);
    void showText(String file);
    void showToast(String param);
    void showError(String error);
    void dismiss();
}
