/*
 * Shows the About screen with a toolbar, the version text and a button that opens the license
 * dialog. The dialog's listener stores the license as accepted in the app settings. The toolbar's
 * up arrow goes through the same path as the back button.
 */
package com.dorvivio.diskdiggerpro;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import app.prefs.AppSettings;

import kotlin.jvm.internal.Intrinsics;

public final class AboutActivity extends AppCompatActivity {
    private static final void onEulaClick(final AboutActivity aboutActivity, final View view) {
        DialogHelper.INSTANCE.showEula(aboutActivity, (dialog, which) -> {
            acceptLicense(dialog, which);
        });
    }

    /**
     * Ignores dialog and which, so whatever the dialog calls this listener for, the license is
     * stored as accepted.
     */
    private static final void acceptLicense(final DialogInterface dialog, final int which) {
        AppSettings.instance.setLicenseAccepted(true);
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.activity_about);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
        ActionBar actionBar2 = getSupportActionBar();
        if (actionBar2 != null) {
            actionBar2.setTitle(getString(R.string.about));
        }
        ((TextView) findViewById(R.id.version_text)).setText(getString(R.string.version_format, new Object[]{"1.0-2024-07-21"}));
        findViewById(R.id.eula_button).setOnClickListener((view) -> {
            onEulaClick(this, view);
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Intrinsics.checkNotNullParameter(item, "item");
        boolean handled;
        // android.R.id.home is the up arrow enabled in onCreate, and it is handled as a back press
        // so it closes this screen the same way back does.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            handled = true;
        } else {
            handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }
}
