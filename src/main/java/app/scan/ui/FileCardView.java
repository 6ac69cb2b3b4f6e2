/*
 * Grid card that shows one FileInfo as a thumbnail, a name, an extension-and-size line, a type
 * icon and a select mark, and passes taps on to a Listener. A card is reused by calling bind with
 * a new item, thumbnail, position and size, and setThumbnail can later replace the placeholder
 * once a preview exists. Card width scales with display density and height is three quarters of
 * the width. Taps are dropped while no item is bound or no callback is set.
 */
package app.scan.ui;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;

import com.dorvivio.diskdiggerpro.DiskDiggerApplication;

import java.io.File;

import com.dorvivio.diskdiggerpro.R;
import app.notification.FileInfo;
import app.util.AppUtil;

import ui.viewbinding.CardBinding;

public final class FileCardView extends FrameLayout {

    /**
     * Inflated and attached to this frame in the constructor; every child view is reached through
     * it.
     */
    private final CardBinding binding;
    /**
     * Last applied size in dp; it starts at 0, so the first setSize with any nonzero size applies
     * the layout.
     */
    private int size;
    private int position;
    private FileInfo item;
    /**
     * True once a real thumbnail is shown for the current item; it blocks later setThumbnail calls
     * until bind switches to another item.
     */
    private boolean hasThumb;
    private Listener callback;
    /**
     * Last check state applied to the select icon, kept so repeated calls with the same state skip
     * the icon update and animation.
     */
    private boolean selected;

    public FileCardView(Context context, int size) {
        super(context);
        this.binding = CardBinding.inflate(LayoutInflater.from(context), this, true);

        setSize(size);

        binding.card.setOnClickListener((View v) -> {
            onItemClick(FileCardView.this, v);
        }
        );
        binding.card.setOnLongClickListener((View v) -> {
            return onItemLongClick(FileCardView.this, v);
        });
        binding.actionButton.setOnClickListener((View v) -> {
            onActionClick(FileCardView.this, v);
        });
        binding.typeIcon.setOnClickListener((View v) -> {
            onSelectClick(FileCardView.this, v);
        });
    }

    private static final void onItemClick(FileCardView card, View view) {
        if (card.item != null && card.callback != null) {
            card.callback.onItemClick(card.item, card);
        }
    }

    /**
     * Returns the listener's onSelectClick result, so the long press is consumed only when the
     * listener reports it handled the selection.
     */
    private static final boolean onItemLongClick(FileCardView card, View view) {
        return card.callback != null && card.item != null && card.callback.onSelectClick(card.item);
    }

    /**
     * Hands the listener the action button view itself rather than the whole card.
     */
    private static final void onActionClick(FileCardView card, View view) {
        if (card.item != null && card.callback != null) {
            card.callback.onActionClick(card.item, card.binding.actionButton);
        }
    }

    private static final void onSelectClick(FileCardView card, View view) {
        if (card.item != null && card.callback != null) {
            card.callback.onSelectClick(card.item);
        }
    }

    /**
     * Converts dp to pixels, for example size 160 at density 2.0 gives width 320 px and height 320
     * * 3 / 4 = 240 px. Below 140 dp the detail line is hidden. An unchanged size returns early.
     */
    private void setSize(int size) {
        if (this.size == size)
            return;

        this.size = size;

        ViewGroup.LayoutParams cardLp = binding.card.getLayoutParams();

        cardLp.width = (int) (size * getResources().getDisplayMetrics().density);
        cardLp.height = cardLp.width * 3 / 4;

        binding.card.setLayoutParams(cardLp);

        if (size < 140) binding.detailText.setVisibility(View.GONE);
        else binding.detailText.setVisibility(View.VISIBLE);
    }

    public final Listener getCallback() {
        return callback;
    }

    public final int getPosition() {
        return position;
    }

    /**
     * Does nothing before the first bind. On a change of state it sets the icon from the bound
     * item's isSelected and plays select_anim only when animate is true.
     */
    public final void setChecked(boolean isSelected, boolean animate) {
        FileInfo fileInfo = item;
        if (fileInfo == null) {
            return;
        }
        if (this.selected != isSelected) {
            this.selected = isSelected;

            binding.selectIcon.setImageResource(fileInfo.isSelected() ? R.drawable.ic_checked : R.drawable.ic_unchecked);

            if (animate) {
                Animation selectAnim = AnimationUtils.loadAnimation(getContext(), R.anim.select_anim);
                binding.selectIcon.startAnimation(selectAnim);
            }
        }
    }

    public final void bind(FileInfo item, Drawable thumb, int position, int size) {
        // Must run before item is replaced, because it compares against the previous item;
        // clearing hasThumb lets setThumbnail below show the new thumbnail or the placeholder.
        if (this.item != item) {
            hasThumb = false; // Different item, force thumb
        }
        // For the same item, a real thumbnail already shown stays and thumb is ignored.
        setThumbnail(thumb);
        this.item = item;
        this.position = position;
        setSize(size);

        // The name shows in video mode, or when the path is nonempty and bit 256 of the format
        // flags is clear; even then it is hidden below 140 dp.
        if (DiskDiggerApplication.Companion.getInstance().isVideoMode()
                || (item.getPath().length() != 0) && (item.getFormat().getFlags() & 256) == 0) {
            binding.nameText.setVisibility(size < 140 ? View.GONE : View.VISIBLE);

            // Files that AppUtil.isOnDiskImage rejects show only their file name. The others show
            // the full path.
            if (!AppUtil.isOnDiskImage(item))
                binding.nameText.setText(new File(item.getPath()).getName());
            else
                binding.nameText.setText(item.getPath());
        } else {
            binding.nameText.setVisibility(View.GONE);
        }

        // Detail reads the format's extension, a comma and the size as formatted by
        // AppUtil.formatSize.
        binding.detailText.setText("" + item.getFormat().getExtension() + ", " + AppUtil.formatSize(item.getSize()));

        // The low byte of the format flags picks the type icon: 0 gives the default icon, 2 or 3
        // the other icon, and any other value hides it.
        if ((item.getFormat().getFlags() & 0xFF) == 0) {
            binding.typeIcon.setImageResource(R.drawable.ic_type_default);
            binding.typeIcon.setVisibility(View.VISIBLE);
        } else if (((item.getFormat().getFlags() & 0xFF) == 3) || ((item.getFormat().getFlags() & 0xFF) == 2)) {
            binding.typeIcon.setImageResource(R.drawable.ic_type_other);
            binding.typeIcon.setVisibility(View.VISIBLE);
        } else {
            binding.typeIcon.setVisibility(View.GONE);
        }

        // Passing false keeps rebinding from playing the select animation.
        setChecked(item.isSelected(), false);
    }

    /**
     * A null thumb shows the placeholder and leaves hasThumb false, so a later non-null thumb can
     * still replace it.
     */
    public final void setThumbnail(Drawable thumb) {

        // Don't overwrite a previous preview thumbnail that is already shown
        if (hasThumb) return;

        if (thumb != null) {
            binding.thumbnail.setImageDrawable(thumb);
            hasThumb = true;
        } else {
            binding.thumbnail.setImageResource(R.drawable.thumb_placeholder);
            hasThumb = false;
        }
    }

    public final void setCallback(Listener listener) {
        callback = listener;
    }


    /**
     * onSelectClick serves both the type-icon tap and the long press; its boolean result is used
     * only as the long-press return value.
     */
    public interface Listener {
        void onItemClick(FileInfo item, FileCardView cardView);

        boolean onSelectClick(FileInfo item);

        void onActionClick(FileInfo item, View actionView);
    }
}
