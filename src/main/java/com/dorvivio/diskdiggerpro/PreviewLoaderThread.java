/*
 * Builds a file's preview info away from the UI thread and hands it to the preview sheet. run
 * pauses the app's scan if one is running and asks the file's handler to describe the item from
 * the disk image. It resumes the scan only if it paused it, then posts the Bundle to the main
 * thread and on through the fragment's surface view. Both hand-off steps drop the result if the
 * fragment is no longer added.
 */
package com.dorvivio.diskdiggerpro;

import android.os.Bundle;

import app.notification.FileInfo;

import kotlin.jvm.internal.Intrinsics;

public final class PreviewLoaderThread extends Thread {
    final FileInfo item;
    final PreviewSheetFragment fragment;

    PreviewLoaderThread(FileInfo fileInfo, PreviewSheetFragment previewSheetFragment) {
        this.item = fileInfo;
        this.fragment = previewSheetFragment;
    }

    private static final void deliverOnUi(PreviewSheetFragment previewSheetFragment, Bundle bundle) {
        if (previewSheetFragment.isAdded()) {
            PreviewSheetFragment.getBindingOf(previewSheetFragment).surfaceView.post(() -> applyOnUi(previewSheetFragment, bundle));
        }
    }

    private static final void applyOnUi(PreviewSheetFragment previewSheetFragment, Bundle bundle) {
        if (previewSheetFragment.isAdded()) {
            Intrinsics.checkNotNull(bundle);
            PreviewSheetFragment.postPreviewInfo(previewSheetFragment, bundle);
        }
    }

    @Override
    public void run() {
        DiskDiggerApplication fApp = DiskDiggerApplication.Companion.getInstance();
        // pausedHere is true only when the scan was running, so a scan that was already paused
        // stays paused after describe.
        boolean pausedHere = !fApp.isPaused();
        if (pausedHere)
            fApp.pauseScan();
        Bundle info = this.item.getHandler().describe(fApp.getDiskImage(), this.item);
        if (pausedHere)
            fApp.resumeScan();
        fApp.postToMainThread(() -> deliverOnUi(this.fragment, info));
    }
}
