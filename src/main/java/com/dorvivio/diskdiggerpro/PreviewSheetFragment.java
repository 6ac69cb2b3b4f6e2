/*
 * Bottom-sheet preview for the app's last selected recovered file. onCreateView inflates the
 * binding, wires the dismiss, pause and play controls, and loads the last item, which starts a
 * PreviewLoaderThread; its Bundle comes back through postPreviewInfo to applyPreviewInfo. On
 * Android M and later, formats whose low flag byte is 2 or 3 are played in the surface view, read
 * either from their path or from the disk image through StreamDataSource. Other formats show the
 * preview view. The player and binding belong to this fragment and are released in onDestroyView,
 * so the posted callbacks check isAdded first.
 */
package com.dorvivio.diskdiggerpro;

import app.notification.FileInfo;
import app.util.AppUtil;
import app.util.DiskInputStream;
import app.util.DiskReader;
import filetype.ModernMediaFormat;
import ui.viewbinding.ImagePreviewBinding;

import android.media.MediaDataSource;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.google.android.material.bottomsheet.BottomSheetDialogFragment;

import java.io.IOException;
import java.io.InputStream;

import kotlin.jvm.internal.Intrinsics;

public final class PreviewSheetFragment extends BottomSheetDialogFragment {
    /**
     * Set in onCreateView and cleared in onDestroyView; getBinding throws through checkNotNull
     * outside that window.
     */
    private ImagePreviewBinding binding;
    /**
     * Item being previewed; prepareMedia reads its format, path, offset and size, and
     * StreamDataSource reads its size.
     */
    private FileInfo currentItem;
    /**
     * Created only on Android M and later, where MediaDataSource exists; it stays null on older
     * versions.
     */
    private StreamDataSource dataSource;
    private MediaPlayer player;
    /**
     * Disk-image stream read by StreamDataSource; prepareMedia closes the previous one before
     * opening another.
     */
    private InputStream stream;

    private static final void onDismissClick(PreviewSheetFragment previewSheetFragment, View view) {
        previewSheetFragment.dismiss();
    }

    private static final void onPlayClick(PreviewSheetFragment previewSheetFragment, View view) {
        previewSheetFragment.startPlayback();
    }

    private static final void onPauseClick(PreviewSheetFragment previewSheetFragment, View view) {
        previewSheetFragment.pausePlayback();
    }

    /**
     * A player in an unsuitable state throws here; the error is shown as a toast instead of ending
     * the app.
     */
    private final void pausePlayback() {
        try {
            MediaPlayer mediaPlayer = this.player;
            if (mediaPlayer != null) {
                mediaPlayer.pause();
            }
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(getContext(), getString(R.string.playback_error, e.getLocalizedMessage()), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Looping is turned off after start so the clip plays once.
     */
    private final void startPlayback() {
        try {
            MediaPlayer mediaPlayer = this.player;
            if (mediaPlayer != null) {
                mediaPlayer.start();
            }
            MediaPlayer mediaPlayer2 = this.player;
            if (mediaPlayer2 != null) {
                mediaPlayer2.setLooping(false);
            }
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(getContext(), getString(R.string.playback_error, e.getLocalizedMessage()), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Runs on the UI thread with the loader's Bundle, showing its "info" string when present. Both
     * branches end with the progress indicator hidden.
     */
    private final void applyPreviewInfo(Bundle bundle) {
        try {
            String string = bundle.getString("info");
            if (string != null) {
                getBinding().nameText.setText(string);
                getBinding().nameText.setVisibility(View.VISIBLE);
            }
            FileInfo fileInfo = this.currentItem;
            // Formats of kind 2 and 3 are played in the surface view; all others use the preview view
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && fileInfo != null
                    && ((fileInfo.getFormat().getFlags() & 255) == 3 || (fileInfo.getFormat().getFlags() & 255) == 2)) {
                getBinding().previewView.setVisibility(View.INVISIBLE);
                getBinding().surfaceView.setVisibility(View.VISIBLE);
                getBinding().thumbnailContainer.setVisibility(View.VISIBLE);
                // Preparation runs in a later UI-thread message, after the container is made
                // visible, and is skipped if the fragment was detached in the meantime.
                getBinding().thumbnailContainer.post(() -> prepareIfAttached(this));
            } else {
                getBinding().thumbnailContainer.setVisibility(View.INVISIBLE);
                getBinding().previewView.setVisibility(View.VISIBLE);
                getBinding().previewView.invalidate();
            }
            getBinding().progress.setVisibility(View.INVISIBLE);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static final void prepareIfAttached(PreviewSheetFragment previewSheetFragment) {
        if (previewSheetFragment.isAdded()) {
            previewSheetFragment.prepareMedia();
        }
    }

    /**
     * Releases any player left from an earlier item, shows only the progress indicator, and starts
     * the loader thread; the result comes back later through postPreviewInfo.
     */
    private final void loadItem(FileInfo fileInfo) {
        try {
            if (this.player != null) {
                releasePlayer();
            }
            this.currentItem = fileInfo;
            getBinding().previewView.setVisibility(View.INVISIBLE);
            getBinding().nameText.setVisibility(View.INVISIBLE);
            getBinding().progress.setVisibility(View.VISIBLE);
            PreviewLoaderThread previewLoaderThread = new PreviewLoaderThread(fileInfo, this);
            previewLoaderThread.setPriority(Thread.MAX_PRIORITY);
            previewLoaderThread.start();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Lets PreviewLoaderThread reach the private binding.
     */
    public static final ImagePreviewBinding getBindingOf(PreviewSheetFragment previewSheetFragment) {
        return previewSheetFragment.getBinding();
    }

    /**
     * Lets PreviewLoaderThread hand its Bundle to the private applyPreviewInfo.
     */
    public static final void postPreviewInfo(PreviewSheetFragment previewSheetFragment, Bundle bundle) {
        previewSheetFragment.applyPreviewInfo(bundle);
    }

    /**
     * Stops, releases and forgets the player. Exceptions are swallowed so that teardown in
     * loadItem and onDestroyView never throws.
     */
    private final void releasePlayer() {
        try {
            MediaPlayer mediaPlayer = this.player;
            if (mediaPlayer != null) {
                // A player in its error state may throw here; it is released all the same.
                try {
                    if (mediaPlayer.isPlaying()) {
                        mediaPlayer.stop();
                    }
                } catch (Exception e) {
                }
                mediaPlayer.release();
            }
            this.player = null;
        } catch (Exception e) {
        }
    }

    private final ImagePreviewBinding getBinding() {
        ImagePreviewBinding ivb = this.binding;
        Intrinsics.checkNotNull(ivb);
        return ivb;
    }

    /**
     * Reuses the current player after stop and reset, or creates one. It then sets the source,
     * surface and prepared listener and prepares synchronously on the UI thread; playback starts
     * from onVideoPrepared.
     */
    private final void prepareMedia() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && this.currentItem != null) {
            try {
                MediaPlayer mediaPlayer = this.player;
                if (mediaPlayer == null) {
                    this.player = new MediaPlayer();
                } else {
                    try {
                        Intrinsics.checkNotNull(mediaPlayer);
                        if (mediaPlayer.isPlaying()) {
                            MediaPlayer mediaPlayer2 = this.player;
                            Intrinsics.checkNotNull(mediaPlayer2);
                            mediaPlayer2.stop();
                        }
                    } catch (Exception e) {
                    }
                    try {
                        MediaPlayer mediaPlayer3 = this.player;
                        Intrinsics.checkNotNull(mediaPlayer3);
                        mediaPlayer3.reset();
                    } catch (Exception e2) {
                    }
                }
                // Closes the stream from any earlier preparation.
                AppUtil.closeQuietly(this.stream);
                FileInfo fileInfo = this.currentItem;
                Intrinsics.checkNotNull(fileInfo);
                // Items handled by ModernMediaFormat play straight from their path. All other
                // items are read from the disk image, starting at the item's offset for size
                // bytes, through StreamDataSource.
                if (fileInfo.getFormat().getHandler() instanceof ModernMediaFormat) {
                    MediaPlayer mediaPlayer4 = this.player;
                    Intrinsics.checkNotNull(mediaPlayer4);
                    FileInfo fileInfo2 = this.currentItem;
                    Intrinsics.checkNotNull(fileInfo2);
                    mediaPlayer4.setDataSource(fileInfo2.getPath());
                } else {
                    DiskDiggerApplication fApp = DiskDiggerApplication.Companion.getInstance();
                    DiskReader reader = fApp.getDiskImage();
                    FileInfo fileInfo3 = this.currentItem;
                    Intrinsics.checkNotNull(fileInfo3);
                    long offset = fileInfo3.getOffset();
                    FileInfo fileInfo4 = this.currentItem;
                    Intrinsics.checkNotNull(fileInfo4);
                    long size = fileInfo4.getSize();
                    // Assigned before setDataSource, because the player reads through
                    // StreamDataSource, which uses this field.
                    this.stream = new DiskInputStream(reader, offset, size);
                    MediaPlayer mediaPlayer5 = this.player;
                    Intrinsics.checkNotNull(mediaPlayer5);
                    mediaPlayer5.setDataSource(this.dataSource);
                }
                // The surface is attached only when both the holder and its surface exist.
                if (!(getBinding().surfaceView.getHolder() == null || getBinding().surfaceView.getHolder().getSurface() == null)) {
                    getBinding().surfaceView.getHolder().getSurface().isValid();
                    MediaPlayer mediaPlayer6 = this.player;
                    Intrinsics.checkNotNull(mediaPlayer6);
                    mediaPlayer6.setSurface(getBinding().surfaceView.getHolder().getSurface());
                }
                MediaPlayer mediaPlayer7 = this.player;
                if (mediaPlayer7 != null) {
                    mediaPlayer7.setOnPreparedListener((preparedPlayer) -> onVideoPrepared(this, preparedPlayer));
                }
                MediaPlayer mediaPlayer8 = this.player;
                if (mediaPlayer8 != null) {
                    mediaPlayer8.prepare();
                }
            } catch (Exception e3) {
                e3.printStackTrace();
                Toast.makeText(getContext(), getString(R.string.playback_error, e3.getLocalizedMessage()), Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Fits the surface view to the video's aspect ratio inside the view's current size, centred.
     * Example: a 1920x1080 video (ratio 1.78) in a 1000x1000 view (ratio 1.0) is wider, so the
     * view becomes 1000 by 1000/1.78 = 562. A 720x1280 video (ratio 0.5625) becomes 562 by 1000.
     */
    private static final void onVideoPrepared(PreviewSheetFragment previewSheetFragment, MediaPlayer mediaPlayer) {
        try {
            int videoWidth = mediaPlayer.getVideoWidth();
            int videoHeight = mediaPlayer.getVideoHeight();
            float viewRatio = ((float) previewSheetFragment.getBinding().surfaceView.getWidth()) / ((float) previewSheetFragment.getBinding().surfaceView.getHeight());
            float videoRatio = (float) videoWidth/(float) videoHeight;
            int viewWidth = previewSheetFragment.getBinding().surfaceView.getWidth();
            int viewHeight = previewSheetFragment.getBinding().surfaceView.getHeight();
            if (videoRatio > viewRatio) {
                FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(viewWidth, (int) (((float) viewWidth) / videoRatio));
                layoutParams.gravity = Gravity.CENTER;
                previewSheetFragment.getBinding().surfaceView.setLayoutParams(layoutParams);
            } else {
                FrameLayout.LayoutParams layoutParams2 = new FrameLayout.LayoutParams((int) (((float) viewHeight) * videoRatio), viewHeight);
                layoutParams2.gravity = Gravity.CENTER;
                previewSheetFragment.getBinding().surfaceView.setLayoutParams(layoutParams2);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Playback starts even if the resizing above threw.
        previewSheetFragment.startPlayback();
    }

    @Override // androidx.fragment.app.Fragment
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        Intrinsics.checkNotNullParameter(layoutInflater, "inflater");
        super.onCreateView(layoutInflater, viewGroup, bundle);
        this.binding = ImagePreviewBinding.inflate(layoutInflater, viewGroup, false);
        // The overlay takes half the height the activity's decor view has when the sheet is
        // created.
        getBinding().overlay.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, requireActivity().getWindow().getDecorView().getHeight() / 2));
        getBinding().thumbnail.setOnClickListener((View v) -> onDismissClick(this, v));
        getBinding().checkIcon.setOnClickListener((View v) -> onPauseClick(this, v));
        getBinding().playIcon.setOnClickListener((View v) -> onPlayClick(this, v));
        getBinding().previewView.setVisibility(View.INVISIBLE);
        getBinding().thumbnailContainer.setVisibility(View.INVISIBLE);

        // MediaDataSource exists only from Android M on.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            dataSource = new StreamDataSource();
        }
        DiskDiggerApplication fApp = DiskDiggerApplication.Companion.getInstance();
        // With no last item there is nothing to preview, so the sheet closes at once.
        if (fApp.getLastItem() == null)
            dismiss();
        else
            loadItem(fApp.getLastItem());

        LinearLayout lv = getBinding().getRoot();
        Intrinsics.checkNotNullExpressionValue(lv, "getRoot(...)");
        return lv;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The player is released together with the view whose surface it draws on.
        releasePlayer();
        binding = null;
    }

    /**
     * Feeds the player bytes of the disk-image stream at the positions it asks for.
     */
    private final class StreamDataSource extends MediaDataSource {
        /**
         * Does nothing, so this.stream stays open; prepareMedia closes it before the next
         * preparation.
         */
        @Override
        public void close() {
        }

        /**
         * Reports the current item's size; checkNotNull throws if no item is set.
         */
        @Override
        public long getSize() {
            FileInfo fileInfo = PreviewSheetFragment.this.currentItem;
            Intrinsics.checkNotNull(fileInfo);
            return fileInfo.getSize();
        }

        @Override
        public int readAt(long position, byte[] buffer, int offset, int size) throws IOException {
            Intrinsics.checkNotNullParameter(buffer, "buffer");
            if (PreviewSheetFragment.this.stream instanceof DiskInputStream) {
                InputStream inputStream = PreviewSheetFragment.this.stream;
                Intrinsics.checkNotNull(inputStream);
                inputStream.reset();
            }
            InputStream inputStream2 = PreviewSheetFragment.this.stream;
            Intrinsics.checkNotNull(inputStream2);
            inputStream2.skip(position);
            InputStream inputStream3 = PreviewSheetFragment.this.stream;
            Intrinsics.checkNotNull(inputStream3);
            return inputStream3.read(buffer, offset, size);
        }
    }
}
