/*
 * Row for a ThumbnailEntry, built from row_multiple or row_single depending on whether the entry
 * passed to the constructor is multiple. bind fills the name and detail text from the entry,
 * setThumbnail shows a preview or a placeholder, and setChecked updates the select icon. Taps and
 * long presses on the frame and taps on the action view go to the Listener. Only single rows get a
 * density-scaled 4:3 frame and a badge view, which is hidden.
 */
package app.scan.ui;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;

import com.dorvivio.diskdiggerpro.R;
import app.thumbs.ThumbnailEntry;
import app.util.AppUtil;

public class FileRowView extends FrameLayout {

    private View frame;
    private TextView nameView;
    private TextView detailView;
    private ImageView selectIcon;
    private View actionView;
    private ImageView thumbnail;
    private ImageView badgeIcon;

    private int size;
    private int position;
    private ThumbnailEntry item;
    private boolean hasThumb;
    private Listener listener;
    private boolean selected;

    /**
     * Item is stored before inflateViews because the layout choice and the badge lookup read
     * item.isMultiple().
     */
    public FileRowView(Context context, ThumbnailEntry item, int size) {
        super(context);
        this.item = item;
        inflateViews(size);
    }

    private void inflateViews(int size) {
        // inflate attaches the chosen layout to this frame, so the findViewById calls below search
        // inside it.
        inflate(getContext(), item.isMultiple() ? R.layout.row_multiple : R.layout.row_single, this);
        frame = findViewById(R.id.frame);
        nameView = findViewById(R.id.name);
        detailView = findViewById(R.id.detail);
        selectIcon = findViewById(R.id.select_icon);
        actionView = findViewById(R.id.action);
        thumbnail = findViewById(R.id.thumbnail);
        // The badge exists only in the single layout; for multiple entries badgeIcon stays null.
        if (!item.isMultiple()) {
            badgeIcon = findViewById(R.id.badge);
            badgeIcon.setVisibility(View.GONE);
        }
        updateSize(size);

        frame.setOnClickListener(this::onItemClick);
        frame.setOnLongClickListener(this::onItemLongClick);
        actionView.setOnClickListener(this::onActionClick);
    }

    private void onItemClick(View v) {
        if (listener != null) {
            listener.onItemClick(item, this);
        }
    }

    /**
     * Consumes the long press only when a listener is set and returns true.
     */
    private boolean onItemLongClick(View v) {
        return listener != null && listener.onItemLongClick(item);
    }

    private void onActionClick(View v) {
        if (listener != null) {
            listener.onActionClick(item, actionView);
        }
    }

    /**
     * Same conversion as the card: size 200 at density 1.5 gives width 300 px and height 225 px.
     * Multiple entries keep their layout size, and the size field stays 0 for them.
     */
    private void updateSize(int size) {
        if (this.size != size && !item.isMultiple()) {
            this.size = size;
            LayoutParams lp = (LayoutParams) frame.getLayoutParams();

            lp.width = (int) (size * getResources().getDisplayMetrics().density);
            lp.height = lp.width * 3 / 4;

            frame.setLayoutParams(lp);
        }
    }

    public int getPosition() {
        return position;
    }

    /**
     * Skips work when the state is unchanged; the icon comes from the item's isSelected, and
     * select_anim plays only when animate is true.
     */
    public void setChecked(boolean isSelected, boolean animate) {
        if (selected != isSelected) {
            selected = isSelected;
            selectIcon.setImageResource(item.isSelected() ? R.drawable.ic_checked : R.drawable.ic_unchecked);

            if (animate) {
                Animation selectAnim = AnimationUtils.loadAnimation(getContext(), R.anim.select_anim);
                selectIcon.startAnimation(selectAnim);
            }
        }
    }

    public void bind(ThumbnailEntry item, Drawable thumb, int position, int size) {
        // This comparison must come before the assignment below; resetting hasThumb lets the next
        // setThumbnail replace the old item's image.
        if (this.item != item)
            hasThumb = false; // Different item, force thumb

        setThumbnail(thumb);
        this.item = item;
        this.position = position;
        updateSize(size);

        // A group shows its path and a summary of record count and total length; a single row
        // shows only the file name, so path "/a/b/photo.jpg" gives "photo.jpg".
        if (item.isMultiple()) {
            nameView.setText(item.getPath());
            detailView.setText(getContext().getString(R.string.group_summary, item.getFileRecords().size(), AppUtil.formatSize(item.getLength())));
        } else {
            nameView.setText(new File(item.getPath()).getName());
            detailView.setText(AppUtil.formatSize(item.getLength()));
        }

        setChecked(item.isSelected(), false);
    }

    /**
     * A null thumb shows the placeholder and leaves hasThumb false, so a later preview can still
     * replace it.
     */
    public void setThumbnail(Drawable thumb) {

        // Don't overwrite a previous preview thumbnail that is already shown
        if (hasThumb) return;

        if (thumb != null) {
            thumbnail.setImageDrawable(thumb);
            hasThumb = true;
        } else {
            thumbnail.setImageResource(R.drawable.thumb_placeholder);
            hasThumb = false;
        }
    }

    public void setCallback(Listener listener) {
        this.listener = listener;
    }

    public interface Listener {
        void onItemClick(ThumbnailEntry item, FileRowView fileRowView);

        boolean onItemLongClick(ThumbnailEntry item);

        void onActionClick(ThumbnailEntry item, View actionView);
    }
}
