/*
 * Gives typed access to a FrameLayout-rooted layout with a header, two buttons, a panel holding
 * message, progress and title views, a toolbar and a notice text. inflate builds
 * R.layout.progressButtons and gives its root to bind, which checks nine children by id and casts
 * each to its declared type. The content field is not looked up; it is the root view itself. A
 * missing child aborts bind with a NullPointerException naming its id.
 */
package ui.viewbinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.viewbinding.ViewBindings;

import com.google.android.material.appbar.MaterialToolbar;

import com.dorvivio.diskdiggerpro.R;

public final class ProgressButtonsBinding {
    private final FrameLayout root;

    public final LinearLayout header;

    public final Button positiveButton;

    public final Button negativeButton;

    /**
     * Same object as root, exposed as a public field while root is reachable only through getRoot.
     */
    public final FrameLayout content;

    public final LinearLayout panel;

    public final TextView messageText;

    public final ProgressBar progress;

    public final TextView titleText;

    public final MaterialToolbar toolbar;

    public final TextView freeVersionNotice;

    private ProgressButtonsBinding(FrameLayout root, LinearLayout header, Button positiveButton,
            Button negativeButton, FrameLayout content, LinearLayout panel, TextView messageText,
            ProgressBar progress, TextView titleText, MaterialToolbar toolbar,
            TextView freeVersionNotice) {
        this.root = root;
        this.header = header;
        this.positiveButton = positiveButton;
        this.negativeButton = negativeButton;
        this.content = content;
        this.panel = panel;
        this.messageText = messageText;
        this.progress = progress;
        this.titleText = titleText;
        this.toolbar = toolbar;
        this.freeVersionNotice = freeVersionNotice;
    }

    public FrameLayout getRoot() {
        return root;
    }

    /**
     * Shortcut with no parent: the root gets no layout params from a parent and is not attached,
     * so the caller must place getRoot() in a hierarchy.
     */
    public static ProgressButtonsBinding inflate(LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    public static ProgressButtonsBinding inflate(LayoutInflater inflater, ViewGroup parent,
            boolean attachToParent) {
        // attachToRoot is false so parent only supplies layout params; attaching happens through
        // addView below.
        View root = inflater.inflate(R.layout.progressButtons, parent, false);
        // attachToParent true requires a non-null parent, otherwise addView throws
        // NullPointerException.
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    public static ProgressButtonsBinding bind(View rootView) {
        // Each required child is looked up in turn; the first one missing is reported below.
        int id;
        // With positiveButton found but negativeButton absent, the break leaves id at
        // R.id.negativeButton, which becomes the reported name and ends the search.
        missingId: {
            // This header is bound through R.id.progressHeader, not R.id.header as in the other
            // bindings.
            id = R.id.progressHeader;
            LinearLayout header = (LinearLayout) ViewBindings.findChildViewById(rootView, id);
            if (header == null) {
                break missingId;
            }
            id = R.id.positiveButton;
            Button positiveButton = (Button) ViewBindings.findChildViewById(rootView, id);
            if (positiveButton == null) {
                break missingId;
            }
            id = R.id.negativeButton;
            Button negativeButton = (Button) ViewBindings.findChildViewById(rootView, id);
            if (negativeButton == null) {
                break missingId;
            }
            // The root is cast after negativeButton is found but before progressPanel and the
            // rest, so a non-FrameLayout root throws ClassCastException here even if later
            // children are also missing.
            FrameLayout content = (FrameLayout) rootView;
            id = R.id.progressPanel;
            LinearLayout panel = (LinearLayout) ViewBindings.findChildViewById(rootView, id);
            if (panel == null) {
                break missingId;
            }
            id = R.id.messageText;
            TextView messageText = (TextView) ViewBindings.findChildViewById(rootView, id);
            if (messageText == null) {
                break missingId;
            }
            id = R.id.progress;
            ProgressBar progress = (ProgressBar) ViewBindings.findChildViewById(rootView, id);
            if (progress == null) {
                break missingId;
            }
            id = R.id.progressTitleText;
            TextView titleText = (TextView) ViewBindings.findChildViewById(rootView, id);
            if (titleText == null) {
                break missingId;
            }
            id = R.id.progressToolbar;
            MaterialToolbar toolbar = (MaterialToolbar) ViewBindings.findChildViewById(rootView, id);
            if (toolbar == null) {
                break missingId;
            }
            id = R.id.freeVersionNotice;
            TextView freeVersionNotice = (TextView) ViewBindings.findChildViewById(rootView, id);
            if (freeVersionNotice == null) {
                break missingId;
            }
            // rootView is passed both as root and as content, so the two fields refer to one view.
            return new ProgressButtonsBinding((FrameLayout) rootView, header, positiveButton,
                    negativeButton, content, panel, messageText, progress, titleText, toolbar,
                    freeVersionNotice);
        }
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
