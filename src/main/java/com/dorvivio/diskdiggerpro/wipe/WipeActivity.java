package com.dorvivio.diskdiggerpro.wipe;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;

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

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

import app.util.AppUtil;

import ui.viewbinding.ProgressButtonsBinding;

/**
 * Screen that starts and stops filling the device's free space and reflects the application's
 * running state in its buttons.
 */
public final class WipeActivity extends AppCompatActivity implements UiCallback {
   private ProgressButtonsBinding binding;
   public static final Companion Companion = new Companion((DefaultConstructorMarker)null);
   private final int defaultValue;

   public WipeActivity() {
      this.defaultValue = -1;
   }

   private final DiskDiggerApplication getApp() {
      return DiskDiggerApplication.Companion.getInstance();
   }

   private static final void refreshAfterPost$lambda$0(WipeActivity this$0) {
      Intrinsics.checkNotNullParameter(this$0, "this$0");
      this$0.updateButtons();
   }

   private static final void onCreate$lambda$1(WipeActivity this$0, View it) {
      Intrinsics.checkNotNullParameter(this$0, "this$0");
      this$0.getApp().startFillingFreeSpace();
      this$0.updateButtons();
   }

   private static final void onCreate$lambda$2(WipeActivity this$0, View it) {
      Intrinsics.checkNotNullParameter(this$0, "this$0");
      this$0.showConfirmDialog();
   }

   /**
    * Stopping asks for confirmation first; only the stop action calls clearRunning, and cancel
    * leaves the wipe running.
    */
   private final void showConfirmDialog() {
      (new MaterialAlertDialogBuilder(this)).setMessage(R.string.wipe_confirm_stop).setPositiveButton(R.string.stop_wipe, (dialog, which) -> showConfirmDialog$lambda$4(this, dialog, which)).setNegativeButton(R.string.cancel, null).show();
   }

   private static final void showConfirmDialog$lambda$4(WipeActivity this$0, DialogInterface dialog, int which) {
      Intrinsics.checkNotNullParameter(this$0, "this$0");
      this$0.getApp().clearRunning();
   }

   /**
    * Rebuilds all controls from isRunning and isPro, so it is safe to call again after any state
    * change.
    */
   private final void updateButtons() {
      ProgressButtonsBinding current = this.binding;
      if (current == null) {
         Intrinsics.throwUninitializedPropertyAccessException("binding");
         current = null;
      }

      // While a wipe runs, start is disabled and dimmed to half alpha so a second fill cannot be
      // started.
      current.positiveButton.setEnabled(!this.getApp().isRunning());
      current.positiveButton.setAlpha(!this.getApp().isRunning() ? 1.0F : 0.5F);
      // Visibility 0 is VISIBLE and 8 is GONE; stop and progress appear only while running.
      current.negativeButton.setVisibility(this.getApp().isRunning() ? 0 : 8);
      current = this.binding;
      if (current == null) {
         Intrinsics.throwUninitializedPropertyAccessException("binding");
         current = null;
      }

      current.panel.setVisibility(this.getApp().isRunning() ? 0 : 8);
      current = this.binding;
      if (current == null) {
         Intrinsics.throwUninitializedPropertyAccessException("binding");
         current = null;
      }

      // The free version notice shows only while running on a non-pro install.
      current.freeVersionNotice.setVisibility(!this.getApp().isRunning() || this.getApp().isPro() ? 8 : 0);
   }

   @Override
   public void dismiss() {
   }

   @Override
   public void setEnabled(boolean enabled) {
      // A false value is reported as a wipe error before the controls are refreshed.
      if (!enabled) {
         (new MaterialAlertDialogBuilder(this)).setMessage(R.string.wipe_error).setPositiveButton(R.string.ok, null).show();
      }

      ProgressButtonsBinding current = this.binding;
      if (current == null) {
         Intrinsics.throwUninitializedPropertyAccessException("binding");
         current = null;
      }

      // Posting defers updateButtons to the view's UI thread after the current message.
      current.content.post(() -> refreshAfterPost$lambda$0(this));
   }

   @Override
   public void setProgress(float progress) {
   }

   @Override
   public void showError(String text) {
      Intrinsics.checkNotNullParameter(text, "text");
      ProgressButtonsBinding current = this.binding;
      if (current == null) {
         Intrinsics.throwUninitializedPropertyAccessException("binding");
         current = null;
      }

      current.messageText.setText(text);
   }

   @Override
   public void showText(String text) {
      Intrinsics.checkNotNullParameter(text, "text");
   }

   @Override
   public void showToast(String text) {
      Intrinsics.checkNotNullParameter(text, "text");
   }

   @Override
   public void onBackPressed() {
      // Leaving during a wipe goes through the same stop confirmation as the stop button.
      if (this.getApp().isRunning()) {
         this.showConfirmDialog();
      } else {
         super.onBackPressed();
      }

   }

   @Override
   public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      ProgressButtonsBinding inflated = ProgressButtonsBinding.inflate(this.getLayoutInflater());
      // The binding must be set before any view access below.
      this.binding = inflated;
      ProgressButtonsBinding current = this.binding;
      if (current == null) {
         Intrinsics.throwUninitializedPropertyAccessException("binding");
         current = null;
      }

      this.setContentView(current.getRoot());
      current = this.binding;
      if (current == null) {
         Intrinsics.throwUninitializedPropertyAccessException("binding");
         current = null;
      }

      // The toolbar must be installed before getSupportActionBar can return it.
      this.setSupportActionBar(current.toolbar);
      ActionBar actionBar = this.getSupportActionBar();
      if (actionBar != null) {
         actionBar.setDisplayHomeAsUpEnabled(true);
      }

      actionBar = this.getSupportActionBar();
      if (actionBar != null) {
         actionBar.setTitle(R.string.wipe_title);
      }

      // Context.getColor exists only from API 23, so older devices keep the default navigation bar
      // color.
      if (Build.VERSION.SDK_INT >= 23) {
         Window window = this.getWindow();
         int color = R.color.navigation_bar;
         window.setNavigationBarColor(this.getColor(color));
      }

      current = this.binding;
      if (current == null) {
         Intrinsics.throwUninitializedPropertyAccessException("binding");
         current = null;
      }

      current.titleText.setText(AppUtil.fromHtml(this.getString(R.string.wipe_description, this.getApp().getStoreUrl())));
      current = this.binding;
      if (current == null) {
         Intrinsics.throwUninitializedPropertyAccessException("binding");
         current = null;
      }

      current.titleText.setMovementMethod(SafeLinkMovement.INSTANCE);
      current = this.binding;
      if (current == null) {
         Intrinsics.throwUninitializedPropertyAccessException("binding");
         current = null;
      }

      // Start refreshes the controls at once rather than waiting for a listener callback.
      current.positiveButton.setOnClickListener(view -> onCreate$lambda$1(this, view));
      current = this.binding;
      if (current == null) {
         Intrinsics.throwUninitializedPropertyAccessException("binding");
         current = null;
      }

      current.negativeButton.setOnClickListener(view -> onCreate$lambda$2(this, view));
      // Runs after the listeners are wired so a wipe already in progress shows correctly.
      this.updateButtons();
      // Only the presence of the extra matters; its value is never read.
      if (this.getIntent() != null && this.getIntent().hasExtra("fromFullScan")) {
         (new MaterialAlertDialogBuilder(this)).setMessage(R.string.wipe_after_full_scan).setPositiveButton(R.string.ok, null).show();
      }

      // The ad banner is added only for non-pro installs.
      if (!this.getApp().isPro()) {
         BaseAdView adView = new AdView(this);
         adView.setAdSize(AdSize.BANNER);
         adView.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
         current = this.binding;
         if (current == null) {
            Intrinsics.throwUninitializedPropertyAccessException("binding");
            current = null;
         }

         current.header.addView(adView);
         AdRequest request = (new AdRequest.Builder()).build();
         Intrinsics.checkNotNullExpressionValue(request, "build(...)");
         adView.loadAd(request);
      }

   }

   @Override
   public boolean onCreateOptionsMenu(Menu menu) {
      Intrinsics.checkNotNullParameter(menu, "menu");
      this.getMenuInflater().inflate(R.menu.menu_wipe, menu);
      return true;
   }

   @Override
   public boolean onOptionsItemSelected(MenuItem item) {
      Intrinsics.checkNotNullParameter(item, "item");
      int id = item.getItemId();
      boolean handled;
      // The up button behaves like back, so a running wipe still asks before leaving.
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
      // Listener is registered only while resumed, paired with addListener in onResume.
      this.getApp().removeListener(this);
      super.onPause();
   }

   @Override
   public boolean onPrepareOptionsMenu(Menu menu) {
      Intrinsics.checkNotNullParameter(menu, "menu");
      super.onPrepareOptionsMenu(menu);
      return true;
   }

   @Override
   protected void onResume() {
      super.onResume();
      this.getApp().addListener(this);
      // State may change while paused without callbacks, so the controls are rebuilt on resume.
      this.updateButtons();
   }

   @Override
   public void onSaveInstanceState(Bundle outState) {
      Intrinsics.checkNotNullParameter(outState, "outState");
      super.onSaveInstanceState(outState);
   }

   public static final class Companion {
      private Companion() {
      }

      public Companion(DefaultConstructorMarker $constructor_marker) {
         this();
      }
   }
}
