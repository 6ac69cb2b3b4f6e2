/*
 * Binds three children of a header layout that inflate attaches straight into a caller's parent.
 * inflate adds the inflated views to parent and then searches parent itself, so the binding's root
 * is the caller's view, not a separate inflated root. bind casts each child to its field type and
 * throws a NullPointerException naming the first id it cannot find.
 */
package ui.viewbinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.viewbinding.ViewBindings;

import com.dorvivio.diskdiggerpro.R;

public final class ItemHeaderBinding {
    private final View root;

    public final ImageView iconView;

    public final TextView titleText;

    public final TextView subtitleText;

    private ItemHeaderBinding(View root, ImageView iconView, TextView titleText,
            TextView subtitleText) {
        this.root = root;
        this.iconView = iconView;
        this.titleText = titleText;
        this.subtitleText = subtitleText;
    }

    /**
     * parent is mandatory because the two-argument inflate attaches what it builds to parent; null
     * is rejected up front with a NullPointerException whose message is parent.
     */
    public static ItemHeaderBinding inflate(LayoutInflater inflater, ViewGroup parent) {
        if (parent == null) {
            throw new NullPointerException("parent");
        }
        inflater.inflate(R.layout.itemHeader, parent);
        // Binding starts from parent, so the stored root is the caller's parent view rather than
        // the inflated layout's top view.
        return bind(parent);
    }

    public static ItemHeaderBinding bind(View rootView) {
        // Each required child is looked up in turn; the first one missing is reported below.
        int id;
        missingId: {
            id = R.id.iconView;
            ImageView iconView = (ImageView) ViewBindings.findChildViewById(rootView, id);
            if (iconView == null) {
                break missingId;
            }
            id = R.id.itemTitleText;
            TextView titleText = (TextView) ViewBindings.findChildViewById(rootView, id);
            if (titleText == null) {
                break missingId;
            }
            id = R.id.itemSubtitleText;
            TextView subtitleText = (TextView) ViewBindings.findChildViewById(rootView, id);
            if (subtitleText == null) {
                break missingId;
            }
            return new ItemHeaderBinding(rootView, iconView, titleText, subtitleText);
        }
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
