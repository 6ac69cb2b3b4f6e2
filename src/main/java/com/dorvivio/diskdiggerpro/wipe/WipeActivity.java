/*
 * Screen that starts and stops filling free space through the shared application object, and keeps
 * its buttons in step with whether that work is running. It registers as a UiCallback listener
 * only between onResume and onPause, and a setEnabled callback schedules a button refresh on the
 * UI thread. Stopping always goes through a confirmation dialog, whether it comes from the stop
 * button, the back key or the up arrow. Users without pro get a banner ad added to the header once
 * per onCreate.
 */
package com.dorvivio.diskdiggerpro.wipe;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.BaseAdView;

import com.dorvivio.diskdiggerpro.R;
import app.notification.UiCallback;

import com.dorvivio.diskdiggerpro.AboutActivity;
import com.dorvivio.diskdiggerpro.DiskDiggerApplication;
import com.dorvivio.diskdiggerpro.SafeLinkMovement;

import app.util.AppUtil;

import ui.viewbinding.ProgressButtonsBinding;

public final class WipeActivity extends AppCompatActivity implements UiCallback {
   /**
    * Set in onCreate; every other method dereferences it, so none of them may run before onCreate.
    */
   private ProgressButtonsBinding binding;

   /**
    * Running state lives in this singleton, not in the activity, so it survives the activity being
    * recreated.
    */
   private final DiskDiggerApplication getApp() {
      return DiskDiggerApplication.Companion.getInstance();
   }

   private static final void refreshButtons(WipeActivity activity) {
      activity.updateButtons();
   }

   /**
    * Starting needs no confirmation; the buttons are refreshed at once rather than waiting for a
    * listener callback.
    */
   private static final void onStartClick(WipeActivity activity, View view) {
      activity.getApp().startFillingFreeSpace();
      activity.updateButtons();
   }

   private static final void onStopClick(WipeActivity activity, View view) {
      activity.showConfirmDialog();
   }

   /**
    * The positive button clears the running state; the negative button has a null listener, so it
    * only closes the dialog.
    */
   private final void showConfirmDialog() {
      (new MaterialAlertDialogBuilder(this)).setMessage(R.string.wipe_confirm_stop).setPositiveButton(R.string.stop_wipe, (dialog, which) -> onStopConfirmed(this, dialog, which)).setNegativeButton(R.string.cancel, null).show();
   }

   /**
    * Buttons are not refreshed here; updateButtons runs again only through setEnabled, onResume or
    * a start click.
    */
   private static final void onStopConfirmed(WipeActivity activity, DialogInterface dialog, int which) {
      activity.getApp().clearRunning();
   }

   /**
    * Worked case: running and not pro gives a disabled start button at half opacity, a visible
    * stop button and panel, and a visible free-version notice.
    */
   private final void updateButtons() {
      this.binding.positiveButton.setEnabled(!this.getApp().isRunning());
      this.binding.positiveButton.setAlpha(!this.getApp().isRunning() ? 1.0F : 0.5F);
      // Stop and progress appear only while running.
      this.binding.negativeButton.setVisibility(this.getApp().isRunning() ? View.VISIBLE : View.GONE);
      this.binding.panel.setVisibility(this.getApp().isRunning() ? View.VISIBLE : View.GONE);
      // The notice shows only when work is running and the user is not pro.
      this.binding.freeVersionNotice.setVisibility(!this.getApp().isRunning() || this.getApp().isPro() ? View.GONE : View.VISIBLE);
   }

   /**
    * This callback, setProgress, showText and showToast have empty bodies, so those listener
    * events change nothing on this screen.
    */
   @Override
   public void dismiss() {
   }

   @Override
   public void setEnabled(boolean enabled) {
      // False is treated as a failure and shows the error dialog; in both cases the buttons are
      // refreshed.
      if (!enabled) {
         (new MaterialAlertDialogBuilder(this)).setMessage(R.string.wipe_error).setPositiveButton(R.string.ok, null).show();
      }

      // post queues the refresh on the view's UI thread, so the views are touched there whichever
      // thread calls setEnabled.
      this.binding.content.post(() -> refreshButtons(this));
   }

   @Override
   public void setProgress(float progress) {
   }

   @Override
   public void showError(String text) {
      // Unlike setEnabled, this writes to the view directly without posting.
      this.binding.messageText.setText(text);
   }

   @Override
   public void showText(String text) {
   }

   @Override
   public void showToast(String text) {
   }

   @Override
   public void onBackPressed() {
      // While work runs, back asks for confirmation instead of leaving the screen.
      if (this.getApp().isRunning()) {
         this.showConfirmDialog();
      } else {
         super.onBackPressed();
      }

   }

   @Override
   public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      this.binding = ProgressButtonsBinding.inflate(this.getLayoutInflater());
      this.setContentView(this.binding.getRoot());
      this.setSupportActionBar(this.binding.toolbar);
      ActionBar actionBar = this.getSupportActionBar();
      if (actionBar != null) {
         actionBar.setDisplayHomeAsUpEnabled(true);
      }

      actionBar = this.getSupportActionBar();
      if (actionBar != null) {
         actionBar.setTitle(R.string.wipe_title);
      }

      // Context.getColor(int) exists only from API 23, hence the version check.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
         this.getWindow().setNavigationBarColor(this.getColor(R.color.navigation_bar));
      }

      // The store URL is substituted into the description, which is rendered as HTML;
      // SafeLinkMovement makes its links respond to taps.
      this.binding.titleText.setText(AppUtil.fromHtml(this.getString(R.string.wipe_description, this.getApp().getStoreUrl())));
      this.binding.titleText.setMovementMethod(SafeLinkMovement.INSTANCE);
      this.binding.positiveButton.setOnClickListener(view -> onStartClick(this, view));
      this.binding.negativeButton.setOnClickListener(view -> onStopClick(this, view));
      // Sets the initial state before the listener is registered in onResume.
      this.updateButtons();
      // Only the presence of the extra matters; its value is never read.
      if (this.getIntent() != null && this.getIntent().hasExtra("fromFullScan")) {
         (new MaterialAlertDialogBuilder(this)).setMessage(R.string.wipe_after_full_scan).setPositiveButton(R.string.ok, null).show();
      }

      if (!this.getApp().isPro()) {
         BaseAdView adView = new AdView(this);
         adView.setAdSize(AdSize.BANNER);
         adView.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
         this.binding.header.addView(adView);
         AdRequest request = (new AdRequest.Builder()).build();
         adView.loadAd(request);
      }

   }

   @Override
   public boolean onCreateOptionsMenu(Menu menu) {
      this.getMenuInflater().inflate(R.menu.menu_wipe, menu);
      return true;
   }

   @Override
   public boolean onOptionsItemSelected(MenuItem item) {
      int id = item.getItemId();
      boolean handled;
      // The up arrow reuses the back logic, so it also asks for confirmation while running.
      if (id == android.R.id.home) {
         this.onBackPressed();
         handled = true;
      } else if (id == R.id.menu_about) {
         this.startActivity(new Intent(this, AboutActivity.class));
         handled = true;
      } else {
         handled = super.onOptionsItemSelected(item);
      }

      return handled;
   }

   @Override
   protected void onPause() {
      // Paired with addListener in onResume, so callbacks arrive only while the screen is resumed.
      this.getApp().removeListener(this);
      super.onPause();
   }

   @Override
   public boolean onPrepareOptionsMenu(Menu menu) {
      // Returns true so the menu is shown whatever super returns.
      super.onPrepareOptionsMenu(menu);
      return true;
   }

   @Override
   protected void onResume() {
      super.onResume();
      // Refreshing after registering picks up any change of running state that happened while
      // paused, when no callbacks were delivered.
      this.getApp().addListener(this);
      this.updateButtons();
   }

   @Override
   public void onSaveInstanceState(Bundle outState) {
      super.onSaveInstanceState(outState);
   }
}
