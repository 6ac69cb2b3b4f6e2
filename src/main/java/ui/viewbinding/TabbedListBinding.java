/*
 * Gives typed access to a FrameLayout-rooted layout with a header, a RecyclerView, tabs, a
 * toolbar, two buttons, a footer and a title. inflate builds R.layout.tabbedList and passes its
 * root to bind, which looks up eight children by id, casts each, and throws a NullPointerException
 * naming the first id not found. The container field is the root view itself.
 */
package ui.viewbinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.tabs.TabLayout;

import com.dorvivio.diskdiggerpro.R;

public final class TabbedListBinding {
    private final FrameLayout root;

    public final LinearLayout header;

    /**
     * Same object as root, exposed as a public field while root is reachable only through getRoot.
     */
    public final FrameLayout container;

    public final RecyclerView list;

    public final TabLayout tabs;

    /**
     * Found under R.id.tabbedToolbar, not R.id.toolbar as in ProgressListBinding and
     * DetailsBinding.
     */
    public final MaterialToolbar toolbar;

    public final Button primaryButton;

    public final LinearLayout footer;

    public final Button secondaryButton;

    public final TextView title;

    private TabbedListBinding(FrameLayout root, LinearLayout header, FrameLayout container,
            RecyclerView list, TabLayout tabs, MaterialToolbar toolbar, Button primaryButton,
            LinearLayout footer, Button secondaryButton, TextView title) {
        this.root = root;
        this.header = header;
        this.container = container;
        this.list = list;
        this.tabs = tabs;
        this.toolbar = toolbar;
        this.primaryButton = primaryButton;
        this.footer = footer;
        this.secondaryButton = secondaryButton;
        this.title = title;
    }

    public FrameLayout getRoot() {
        return root;
    }

    /**
     * Shortcut with no parent: the root gets no layout params from a parent and is not attached,
     * so the caller must add getRoot() itself.
     */
    public static TabbedListBinding inflate(LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    public static TabbedListBinding inflate(LayoutInflater inflater, ViewGroup parent,
            boolean attachToParent) {
        // attachToRoot is false so parent only supplies layout params; addView below attaches when
        // asked and needs parent non-null.
        View root = inflater.inflate(R.layout.tabbedList, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    public static TabbedListBinding bind(View rootView) {
        // Each required child is looked up in turn; the first one missing is reported below.
        int id;
        // If header and list are found but R.id.tabs is not, id still holds R.id.tabs when the
        // block is left, so that name is reported and tabbedToolbar onward is never searched.
        missingId: {
            id = R.id.header;
            LinearLayout header = (LinearLayout) ViewBindings.findChildViewById(rootView, id);
            if (header == null) {
                break missingId;
            }
            // The root is cast after header is found but before list and the rest, so a
            // non-FrameLayout root throws ClassCastException here even when later children are
            // also missing.
            FrameLayout container = (FrameLayout) rootView;
            id = R.id.list;
            RecyclerView list = (RecyclerView) ViewBindings.findChildViewById(rootView, id);
            if (list == null) {
                break missingId;
            }
            id = R.id.tabs;
            TabLayout tabs = (TabLayout) ViewBindings.findChildViewById(rootView, id);
            if (tabs == null) {
                break missingId;
            }
            id = R.id.tabbedToolbar;
            MaterialToolbar toolbar = (MaterialToolbar) ViewBindings.findChildViewById(rootView, id);
            if (toolbar == null) {
                break missingId;
            }
            id = R.id.primaryButton;
            Button primaryButton = (Button) ViewBindings.findChildViewById(rootView, id);
            if (primaryButton == null) {
                break missingId;
            }
            id = R.id.footer;
            LinearLayout footer = (LinearLayout) ViewBindings.findChildViewById(rootView, id);
            if (footer == null) {
                break missingId;
            }
            id = R.id.secondaryButton;
            Button secondaryButton = (Button) ViewBindings.findChildViewById(rootView, id);
            if (secondaryButton == null) {
                break missingId;
            }
            id = R.id.title;
            TextView title = (TextView) ViewBindings.findChildViewById(rootView, id);
            if (title == null) {
                break missingId;
            }
            return new TabbedListBinding((FrameLayout) rootView, header, container, list, tabs,
                    toolbar, primaryButton, footer, secondaryButton, title);
        }
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
