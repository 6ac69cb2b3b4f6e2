/*
 * Shows a preview of one recovered item in a panel that slides over the activity. loadPreview runs
 * the item handler's describe on a background thread, pausing the scan meanwhile, and posts the
 * resulting Bundle to showLoadedPreview on the UI thread. That method either reveals the image
 * view or, for media kinds on API 23+, prepares a MediaPlayer whose PlayerDataSource reads the
 * item's byte range from the disk image through a DiskInputStream. The mediaPlayer, dataStream and
 * previewItem fields are shared by the fragment, PlayerControl and PlayerDataSource. The views
 * must exist before loadPreview is called, and the container exists only after onActivityCreated.
 */
package com.dorvivio.diskdiggerpro;

import androidx.fragment.app.Fragment;

import android.annotation.TargetApi;
import android.media.MediaDataSource;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.Surface;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.MediaController;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;

import app.notification.FileInfo;
import com.dorvivio.diskdiggerpro.views.ImagePreviewView;

import java.io.IOException;

public class PreviewFragment extends Fragment {
    /**
     * Found in the activity's layout rather than this fragment's view, and null until
     * onActivityCreated, so most methods check it before use.
     */
    private View previewContainer;
    private View mediaContainer;
    private ImagePreviewView previewImage;
    private ProgressBar progressBar;
    private TextView infoText;

    /**
     * Item currently shown; the posted loader result is dropped unless it still matches, and
     * PlayerDataSource reports its size.
     */
    private FileInfo previewItem;

    private SurfaceView surfaceView;
    private MediaController mediaController;
    private MediaPlayer mediaPlayer;
    /**
     * Replaced on every preparePlayer call, after the previous one is closed, and read by
     * PlayerDataSource.readAt.
     */
    private app.util.DiskInputStream dataStream;
    /**
     * Created once in onCreateView on API 23+ and reused across items, because its reads go
     * through whatever dataStream currently holds.
     */
    private PlayerDataSource dataSource;

    private PlayerControl playerControl = new PlayerControl();

    /**
     * Stops and frees the player, then clears the field; all exceptions are swallowed so it can be
     * called from any player state.
     */
    private void releasePlayer() {
        try {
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
            // The field must be null before hide() runs, because the controller's overridden
            // hide() only takes effect when there is no player.
            mediaPlayer = null;
            mediaController.hide();
        } catch (Exception e) {
        }
    }

    /**
     * Reuses or creates the player, opens a fresh stream over the item's bytes, binds the surface
     * and prepares synchronously; any failure becomes a toast. Below API 23 it does nothing, since
     * MediaDataSource is unavailable there.
     */
    private void preparePlayer() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && previewItem != null) {
            try {
                if (mediaPlayer == null) {
                    mediaPlayer = new MediaPlayer();
                } else {
                    try {
                        if (mediaPlayer.isPlaying()) {
                            mediaPlayer.stop();
                        }
                    } catch (Exception e) {
                    }
                    try {
                        // Returns a reused player to the idle state that setDataSource requires.
                        mediaPlayer.reset();
                    } catch (Exception ex) {
                    }
                }
                app.util.AppUtil.closeQuietly(dataStream);
                dataStream = new app.util.DiskInputStream(
                        DiskDiggerApplication.getInstance().getDiskImage(),
                        previewItem.getOffset(),
                        previewItem.getSize());

                // dataStream must already be assigned here, because prepare() reads the item's
                // data through the data source.
                mediaPlayer.setDataSource(dataSource);
                final Surface surface = surfaceView.getHolder() == null ? null : surfaceView.getHolder().getSurface();
                if (surface != null) {
                    surface.isValid();
                    mediaPlayer.setSurface(surface);
                }
                // prepare() is synchronous, so its reads through PlayerDataSource run on the
                // calling thread, which is the UI thread when reached from the posted loader
                // result.
                mediaPlayer.prepare();
                // A timeout of 0 keeps the controls visible until hide() is called.
                mediaController.show(0);
            } catch (Exception ex) {
                ex.printStackTrace();
                Toast.makeText(getContext(), "Error: " + ex.getLocalizedMessage(), Toast.LENGTH_SHORT).show();
            }
        }
    }

    private void pausePlayer() {
        try {
            if (mediaPlayer != null) mediaPlayer.pause();
        } catch (Exception ex) {
            ex.printStackTrace();
            Toast.makeText(getContext(), "Error: " + ex.getLocalizedMessage(), Toast.LENGTH_SHORT).show();
        }
    }

    private void resumePlayer() {
        try {
            if (mediaPlayer != null) {
                mediaPlayer.start();
                mediaPlayer.setLooping(false);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            Toast.makeText(getContext(), "Error: " + ex.getLocalizedMessage(), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Runs on the UI thread with the Bundle from the item's handler; the progress bar is hidden
     * only when no exception is thrown first.
     */
    private void showLoadedPreview(Bundle data) {
        try {
            final String infoString = data.getString("info");
            if (infoString != null) {
                infoText.setText(infoString);
                infoText.setVisibility(View.VISIBLE);
            }
            // Kinds 2 and 3 are played through the media player, everything else is shown as an image.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && previewItem != null && ((previewItem.getFormat().getFlags() & 0xFF) == 3 || (previewItem.getFormat().getFlags() & 0xFF) == 2)) {
                previewImage.setVisibility(View.INVISIBLE);
                mediaContainer.setVisibility(View.VISIBLE);
                preparePlayer();
            } else {
                mediaContainer.setVisibility(View.INVISIBLE);
                previewImage.setVisibility(View.VISIBLE);
                previewImage.invalidate();
            }
            progressBar.setVisibility(View.INVISIBLE);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public void onPause() {
        // Releases the player so playback does not continue while the fragment is paused.
        if (isPreviewVisible()) {
            hidePreview();
        }
        super.onPause();
    }

    /**
     * Frees the player at once, but the panel only becomes GONE when the slide-down animation
     * ends.
     */
    public void hidePreview() {
        releasePlayer();
        mediaContainer.setVisibility(View.INVISIBLE);

        // Skips the animation when the panel is already gone.
        if (previewContainer != null && previewContainer.getVisibility() != View.GONE) {
            Animation anim = AnimationUtils.loadAnimation(getContext(), R.anim.slide_vert_down);
            anim.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    previewContainer.setVisibility(View.GONE);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });
            previewContainer.startAnimation(anim);
        }
    }

    /**
     * A missing container counts as visible, and a panel in mid slide-down stays VISIBLE until its
     * animation ends.
     */
    public boolean isPreviewVisible() {
        return previewContainer == null || previewContainer.getVisibility() == View.VISIBLE;
    }

    /**
     * The panel is made visible when the animation starts, so the slide-up can be seen.
     */
    public void showPreview() {
        if (previewContainer != null && previewContainer.getVisibility() != View.VISIBLE) {
            Animation anim = AnimationUtils.loadAnimation(getContext(), R.anim.slide_vert_up);
            anim.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                    previewContainer.setVisibility(View.VISIBLE);
                }

                @Override
                public void onAnimationEnd(Animation animation) {

                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });
            previewContainer.startAnimation(anim);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        previewContainer = requireActivity().findViewById(R.id.preview_fragment_container);

        // Swallow clicks so they don't reach the views behind the preview.
        previewContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });
        // The panel starts hidden until showPreview is called.
        previewContainer.setVisibility(View.GONE);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Sets visibility directly, without the slide animations; it is ignored before
     * onActivityCreated.
     */
    public void setContainerVisibility(int visibility) {
        if (previewContainer == null) return;

        previewContainer.setVisibility(visibility);
    }

    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View table = inflater.inflate(R.layout.fragment_preview, container, false);

        previewImage = table.findViewById(R.id.preview_image);
        progressBar = table.findViewById(R.id.preview_progress_bar);
        infoText = table.findViewById(R.id.info_text);

        mediaContainer = (View)table.findViewById(R.id.media_container);
        surfaceView = (SurfaceView)table.findViewById(R.id.surfaceView);
        // MediaController hides itself on its own, for example on touch; this override keeps the
        // controls on screen while a player exists.
        mediaController = new MediaController(requireContext()) {
            @Override
            public void hide() {
                if (mediaPlayer == null) {
                    super.hide();
                }
            }
        };
        mediaController.setAnchorView(surfaceView);
        mediaController.setMediaPlayer(playerControl);

        Toolbar toolbar = (Toolbar)table.findViewById(R.id.preview_toolbar);
        toolbar.inflateMenu(R.menu.menu_preview);
        toolbar.setOnMenuItemClickListener(new androidx.appcompat.widget.Toolbar.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                switch (item.getItemId()) {
                    case R.id.menu_close_preview: {
                        hidePreview();
                        return true;
                    }
                }
                return false;
            }
        });
        toolbar.setNavigationIcon(null);

        previewImage.setVisibility(View.INVISIBLE);
        mediaContainer.setVisibility(View.INVISIBLE);

        // The data source needs API 23; on older versions it stays null and preparePlayer does
        // nothing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            dataSource = new PlayerDataSource();
        }
        return table;
    }

    /**
     * Assumes the container's parent uses FrameLayout.LayoutParams; with any other type the cast
     * throws.
     */
    public void setContainerHeight(int newHeight) {
        if (previewContainer == null) return;

        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) previewContainer.getLayoutParams();
        layoutParams.height = newHeight;
        previewContainer.setLayoutParams(layoutParams);
    }
 
    /**
     * Must be called on the UI thread after onCreateView, since it touches the views before
     * starting the loader thread.
     */
    public void loadPreview(final FileInfo item) {
        try {
            if (mediaPlayer != null) {
                // Stops any media from the previous item before the new one loads.
                releasePlayer();
            }
            previewItem = item;
            previewImage.setVisibility(View.INVISIBLE);
            infoText.setVisibility(View.INVISIBLE);
            progressBar.setVisibility(View.VISIBLE);
            // describe() reads from the disk image, so it runs off the UI thread.
            Thread t =new Thread() {
                @Override
                public void run() {
                    // Pause the scan only for the duration of the preview if it isn't paused already.
                    boolean pausedHere = !DiskDiggerApplication.getInstance().isPaused();

                    if (pausedHere) {
                        DiskDiggerApplication.getInstance().pauseScan();
                    }
                    final Bundle data = item.getHandler().describe(DiskDiggerApplication.getInstance().getDiskImage(), item);
                    if (pausedHere) {
                        DiskDiggerApplication.getInstance().resumeScan();
                    }
                    // The views are touched only on the UI thread, so the result is posted back to
                    // it, and dropped there if another item was chosen meanwhile.
                    previewImage.post(() -> { if (previewItem == item) showLoadedPreview(data); });
                }
            };
            // Maximum priority lets the preview load ahead of other threads while the user waits.
            t.setPriority(Thread.MAX_PRIORITY);
            t.start();
        }catch(Exception ex){
            ex.printStackTrace();
        }
    }

    /**
     * Drives the current mediaPlayer for the controller, answering zero or false while no player
     * exists.
     */
    private class PlayerControl implements MediaController.MediaPlayerControl {
        @Override
        public int getCurrentPosition() {
            return mediaPlayer != null ? mediaPlayer.getCurrentPosition() : 0;
        }

        @Override
        public int getDuration() {
            return mediaPlayer != null ? mediaPlayer.getDuration() : 0;
        }

        @Override
        public boolean isPlaying() {
            return mediaPlayer != null && mediaPlayer.isPlaying();
        }

        @Override
        public void pause() {
            pausePlayer();
        }

        @Override
        public int getBufferPercentage() {
            // Data is read locally from the disk image, so no buffering progress is reported.
            return 0;
        }

        @Override
        public void seekTo(int i) {
            if (mediaPlayer != null) {
                mediaPlayer.seekTo(i);
            }
        }

        @Override
        public void start() {
            resumePlayer();
        }

        @Override
        public boolean canPause() {
            return true;
        }

        @Override
        public boolean canSeekBackward() {
            return true;
        }

        @Override
        public boolean canSeekForward() {
            return true;
        }

        @Override
        public int getAudioSessionId() {
            return 0;
        }
    }

    @TargetApi(23)
    private class PlayerDataSource extends MediaDataSource {
        @Override
        public long getSize() {
            return previewItem.getSize();
        }

        // Rewinds the stream to the start of the item and skips to the requested position.
        @Override
        public int readAt(long position, byte[] buffer, int offset, int size) throws IOException {
            // For readAt(4096, buf, 0, 1024) the stream is rewound, skips 4096 bytes, then reads
            // up to 1024 into buf, and the count from read is returned as is.
            dataStream.reset();
            dataStream.skip(position);
            int readCount = dataStream.read(buffer, offset, size);
            return readCount;
        }

        @Override
        public void close() {
        }
    }
}
