package app.prefs;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.dorvivio.diskdiggerpro.DiskDiggerApplication;

/**
 * The preferences store.
 */
public abstract class PrefsStore {

    private static SharedPreferences.Editor getEditor() {
        return getPrefs().edit();
    }

    /**
     * Gets the specified boolean preference.
     *
     * @param key      The name of the preference.
     * @param defValue The default value if the preference is not set.
     * @return The stored value or the specified default value.
     */
    public static boolean getBoolean(String key, boolean defValue) {
        return getPrefs().getBoolean(key, defValue);
    }

    private static Context getAppContext() {
        return DiskDiggerApplication.Companion.getInstance();
    }

    /**
     * Uses the application context, so every caller reads and writes the same default preferences
     * file.
     */
    private static SharedPreferences getPrefs() {
        return PreferenceManager.getDefaultSharedPreferences(getAppContext());
    }

    /**
     * Sets the specified boolean preference and applies the change.
     */
    public static void putBoolean(String key, boolean value) {
        // apply() updates memory at once and writes to disk in the background, without reporting
        // write failures.
        getEditor().putBoolean(key, value).apply();
    }
}
