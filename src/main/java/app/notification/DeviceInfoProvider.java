package app.notification;

import android.content.Context;

/**
 * The link that the notices and the "open link" button lead to: this app's page in the store.
 */
public final class DeviceInfoProvider {
    private DeviceInfoProvider() {
    }

    public static String getDeviceInfo(Context context) {
        return "https://play.google.com/store/apps/details?id=" + context.getPackageName();
    }
}
