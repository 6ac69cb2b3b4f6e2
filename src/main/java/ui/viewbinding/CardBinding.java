/*
 * Builds a typed holder for the card layout of one found file. inflate expands the layout and
 * hands its root to bind, which looks up six child views by id in a fixed order and returns them
 * together with the root cast to MaterialCardView. When a child is absent, the lookup stops at the
 * first missing id and throws NullPointerException naming it. Each call returns a new holder, and
 * no state is shared between holders.
 */
package ui.viewbinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.viewbinding.ViewBindings;

import com.google.android.material.card.MaterialCardView;

import com.dorvivio.diskdiggerpro.R;

/**
 * Binding for the card layout of one found file. card and root are the same MaterialCardView, and
 * all fields are non-null once built.
 */
public final class CardBinding {
    private final MaterialCardView root;

    public final MaterialCardView card;

    public final ImageView actionButton;

    public final ImageView typeIcon;

    public final ImageView selectIcon;

    public final TextView detailText;

    public final TextView nameText;

    public final ImageView thumbnail;

    /**
     * Private, so holders come only from bind, which passes the root twice, once as root and once
     * as card.
     */
    private CardBinding(MaterialCardView root, MaterialCardView card, ImageView actionButton,
            ImageView typeIcon, ImageView selectIcon, TextView detailText, TextView nameText,
            ImageView thumbnail) {
        this.root = root;
        this.card = card;
        this.actionButton = actionButton;
        this.typeIcon = typeIcon;
        this.selectIcon = selectIcon;
        this.detailText = detailText;
        this.nameText = nameText;
        this.thumbnail = thumbnail;
    }

    /**
     * Returns the same object as card.
     */
    public MaterialCardView getRoot() {
        return root;
    }

    public static CardBinding inflate(LayoutInflater inflater, ViewGroup parent,
            boolean attachToParent) {
        // The parent is passed for its layout params but not attached here, so the inflated view
        // itself is returned rather than the parent, and bind can cast it to the card type.
        View root = inflater.inflate(R.layout.card, parent, false);
        if (attachToParent) {
            // parent must be non-null when attachToParent is true, or addView fails.
            parent.addView(root);
        }
        return bind(root);
    }

    public static CardBinding bind(View rootView) {
        // Each required child is looked up in turn; the first one missing is reported below.
        int id;
        // A break leaves id holding the id that failed. A successful run returns inside the block,
        // so the code after it runs only on a miss.
        missingId: {
            id = R.id.actionButton;
            ImageView actionButton = (ImageView) ViewBindings.findChildViewById(rootView, id);
            if (actionButton == null) {
                break missingId;
            }
            id = R.id.typeIcon;
            ImageView typeIcon = (ImageView) ViewBindings.findChildViewById(rootView, id);
            if (typeIcon == null) {
                break missingId;
            }
            id = R.id.selectIcon;
            ImageView selectIcon = (ImageView) ViewBindings.findChildViewById(rootView, id);
            if (selectIcon == null) {
                break missingId;
            }
            id = R.id.detailText;
            TextView detailText = (TextView) ViewBindings.findChildViewById(rootView, id);
            if (detailText == null) {
                break missingId;
            }
            id = R.id.nameText;
            TextView nameText = (TextView) ViewBindings.findChildViewById(rootView, id);
            if (nameText == null) {
                break missingId;
            }
            id = R.id.thumbnail;
            ImageView thumbnail = (ImageView) ViewBindings.findChildViewById(rootView, id);
            if (thumbnail == null) {
                break missingId;
            }
            // card is the root itself, so it needs no id. A root that is not a MaterialCardView
            // throws ClassCastException here, once all children are found.
            MaterialCardView card = (MaterialCardView) rootView;
            return new CardBinding(card, card, actionButton, typeIcon, selectIcon, detailText,
                    nameText, thumbnail);
        }
        // With selectIcon and nameText both absent, id is still R.id.selectIcon, since the lookups
        // stop at the first miss.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
