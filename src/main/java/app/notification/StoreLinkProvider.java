package app.notification;

import android.content.Context;

/**
 * The link that the notices and the "open link" button lead to: this app's page in the store.
 */
public final class StoreLinkProvider {
    private StoreLinkProvider() {
    }

    public static String getStoreUrl(Context context) {
        return "https://play.google.com/store/apps/details?id=" + context.getPackageName();
    }
}
