/*
 * Singleton accessors for two persisted flags, help tooltips and license acceptance, each stored
 * in PrefsStore under a fixed key.
 */
package app.prefs;

public final class AppSettings {
    public final static AppSettings instance = new AppSettings();

    private AppSettings() {
    }

    /**
     * Returns true when the flag was never written; license acceptance returns false instead.
     */
    public final boolean isHelpTooltipEnabled() {
        return PrefsStore.getBoolean("helpTooltipEnabled", true);
    }

    public final boolean isLicenseAccepted() {
        return PrefsStore.getBoolean("licenseAgreementAccepted", false);
    }

    public final void setHelpTooltipEnabled(boolean value) {
        PrefsStore.putBoolean("helpTooltipEnabled", value);
    }

    public final void setLicenseAccepted(boolean value) {
        PrefsStore.putBoolean("licenseAgreementAccepted", value);
    }
}
