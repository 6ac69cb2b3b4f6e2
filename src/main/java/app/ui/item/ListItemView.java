/*
 * Clickable row view that inflates a header layout into itself and exposes setters for its title,
 * subtitle and checked icon.
 */
package app.ui.item;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.dorvivio.diskdiggerpro.R;
import app.util.AppUtil;

import ui.viewbinding.ItemHeaderBinding;

public final class ListItemView extends LinearLayout {
    private final ItemHeaderBinding binding;

    public ListItemView(Context context) {
        super(context);
        ItemHeaderBinding inflatedBinding = ItemHeaderBinding.inflate(LayoutInflater.from(getContext()), this);
        binding = inflatedBinding;
        // Fills the parent's width, and its height follows the inflated content.
        setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        setClickable(true);
        // The theme must define itemBackground, because getThemeResourceId fails when the
        // attribute does not resolve.
        setBackgroundResource(AppUtil.getThemeResourceId(getContext(), R.attr.itemBackground));
    }

    public final void setChecked(boolean checked) {
        // Checked state is shown only by swapping the icon drawable; the view does not store it.
        binding.iconView.setImageResource(checked ? R.drawable.checkedIcon : R.drawable.uncheckedIcon);
    }

    public final void setSubText(String text) {
        binding.subtitleText.setText(text);
    }

    public final void setText(String text) {
        binding.titleText.setText(text);
    }
}
