/*
 * Gives typed access to the views of the image preview layout. inflate builds
 * R.layout.imagePreview and hands its root to bind, which finds nine required children by id and
 * casts each to its field type, including the custom ImagePreviewView and a SurfaceView. A child
 * that cannot be found aborts bind with a NullPointerException naming its resource, so every field
 * of a returned binding is non-null. The root must be a LinearLayout, which the final cast checks.
 */
package ui.viewbinding;

import android.view.LayoutInflater;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.viewbinding.ViewBindings;

import com.dorvivio.diskdiggerpro.views.ImagePreviewView;

import com.dorvivio.diskdiggerpro.R;

public final class ImagePreviewBinding {
    private final LinearLayout root;

    public final ImageView thumbnail;

    public final TextView nameText;

    public final FrameLayout thumbnailContainer;

    public final ImageView playIcon;

    public final ImageView checkIcon;

    public final FrameLayout overlay;

    /**
     * The layout must declare ImagePreviewView or a subclass under R.id.previewView, or the cast
     * in bind throws ClassCastException.
     */
    public final ImagePreviewView previewView;

    /**
     * Found under R.id.previewProgress, not under an id named after this field.
     */
    public final ProgressBar progress;

    public final SurfaceView surfaceView;

    /**
     * Private so only bind creates instances; it stores the references bind has already checked
     * for null.
     */
    private ImagePreviewBinding(LinearLayout root, ImageView thumbnail, TextView nameText,
            FrameLayout thumbnailContainer, ImageView playIcon, ImageView checkIcon,
            FrameLayout overlay, ImagePreviewView previewView, ProgressBar progress,
            SurfaceView surfaceView) {
        this.root = root;
        this.thumbnail = thumbnail;
        this.nameText = nameText;
        this.thumbnailContainer = thumbnailContainer;
        this.playIcon = playIcon;
        this.checkIcon = checkIcon;
        this.overlay = overlay;
        this.previewView = previewView;
        this.progress = progress;
        this.surfaceView = surfaceView;
    }

    public LinearLayout getRoot() {
        return root;
    }

    /**
     * parent goes to the inflater with attachToRoot false so the root takes layout params from it;
     * attaching, when asked, is done by addView, which needs parent non-null.
     */
    public static ImagePreviewBinding inflate(LayoutInflater inflater, ViewGroup parent,
            boolean attachToParent) {
        View root = inflater.inflate(R.layout.imagePreview, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        // bind runs after addView, so a failed lookup throws with the root already added to
        // parent.
        return bind(root);
    }

    public static ImagePreviewBinding bind(View rootView) {
        // Each required child is looked up in turn; the first one missing is reported below.
        int id;
        // Each failed check leaves the block with id still set to the id just tried: if thumbnail
        // is found but captionText is not, the error names captionText and thumbnailContainer
        // onward is never searched.
        missingId: {
            id = R.id.thumbnail;
            ImageView thumbnail = (ImageView) ViewBindings.findChildViewById(rootView, id);
            if (thumbnail == null) {
                break missingId;
            }
            // nameText is bound through R.id.captionText, the same id NestedListBinding uses for
            // its emptyText.
            id = R.id.captionText;
            TextView nameText = (TextView) ViewBindings.findChildViewById(rootView, id);
            if (nameText == null) {
                break missingId;
            }
            id = R.id.thumbnailContainer;
            FrameLayout thumbnailContainer = (FrameLayout) ViewBindings.findChildViewById(rootView, id);
            if (thumbnailContainer == null) {
                break missingId;
            }
            id = R.id.playIcon;
            ImageView playIcon = (ImageView) ViewBindings.findChildViewById(rootView, id);
            if (playIcon == null) {
                break missingId;
            }
            id = R.id.checkIcon;
            ImageView checkIcon = (ImageView) ViewBindings.findChildViewById(rootView, id);
            if (checkIcon == null) {
                break missingId;
            }
            // overlay is bound through R.id.scrollContainer. In NestedListBinding that id is a
            // NestedScrollView, so the FrameLayout cast holds only for the view this layout puts
            // under it.
            id = R.id.scrollContainer;
            FrameLayout overlay = (FrameLayout) ViewBindings.findChildViewById(rootView, id);
            if (overlay == null) {
                break missingId;
            }
            id = R.id.previewView;
            ImagePreviewView previewView = (ImagePreviewView) ViewBindings.findChildViewById(rootView, id);
            if (previewView == null) {
                break missingId;
            }
            id = R.id.previewProgress;
            ProgressBar progress = (ProgressBar) ViewBindings.findChildViewById(rootView, id);
            if (progress == null) {
                break missingId;
            }
            id = R.id.surfaceView;
            SurfaceView surfaceView = (SurfaceView) ViewBindings.findChildViewById(rootView, id);
            if (surfaceView == null) {
                break missingId;
            }
            // Reached only after all nine lookups succeed; a root that is not a LinearLayout
            // throws ClassCastException here.
            return new ImagePreviewBinding((LinearLayout) rootView, thumbnail, nameText,
                    thumbnailContainer, playIcon, checkIcon, overlay, previewView, progress,
                    surfaceView);
        }
        // getResourceName gives the id's full resource name for the error message.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
