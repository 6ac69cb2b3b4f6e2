/*
 * Gives typed access to a FrameLayout-rooted layout with a header, action and filter buttons, a
 * RecyclerView, a LinearProgressIndicator, a toolbar, tabs and three text views. inflate builds
 * R.layout.progressList and hands the root to bind, which finds ten children by id and casts each
 * to its declared type. The first missing id stops bind with a NullPointerException naming it. The
 * content field is the root itself rather than a looked-up child.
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
import com.google.android.material.button.MaterialButton;
import com.google.android.material.progressindicator.LinearProgressIndicator;
import com.google.android.material.tabs.TabLayout;

import com.dorvivio.diskdiggerpro.R;

public final class ProgressListBinding {
    private final FrameLayout root;

    public final LinearLayout header;

    public final Button actionButton;

    public final RecyclerView list;

    /**
     * The view under R.id.progressIndicator must be a LinearProgressIndicator or subclass, or the
     * cast in bind throws ClassCastException.
     */
    public final LinearProgressIndicator progressIndicator;

    public final MaterialToolbar toolbar;

    public final TextView emptyText;

    public final MaterialButton filterButton;

    /**
     * Same object as root, exposed as a public field, while root is only reachable through
     * getRoot.
     */
    public final FrameLayout content;

    /**
     * Found under R.id.progressTabs, while TabbedListBinding uses R.id.tabs.
     */
    public final TabLayout tabs;

    public final TextView countText;

    public final TextView statusText;

    private ProgressListBinding(FrameLayout root, LinearLayout header, Button actionButton,
            RecyclerView list, LinearProgressIndicator progressIndicator, MaterialToolbar toolbar,
            TextView emptyText, MaterialButton filterButton, FrameLayout content, TabLayout tabs,
            TextView countText, TextView statusText) {
        this.root = root;
        this.header = header;
        this.actionButton = actionButton;
        this.list = list;
        this.progressIndicator = progressIndicator;
        this.toolbar = toolbar;
        this.emptyText = emptyText;
        this.filterButton = filterButton;
        this.content = content;
        this.tabs = tabs;
        this.countText = countText;
        this.statusText = statusText;
    }

    public FrameLayout getRoot() {
        return root;
    }

    /**
     * Shortcut with no parent: the root gets no layout params from a parent and stays unattached
     * until the caller adds getRoot() somewhere.
     */
    public static ProgressListBinding inflate(LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    public static ProgressListBinding inflate(LayoutInflater inflater, ViewGroup parent,
            boolean attachToParent) {
        // attachToRoot is false so parent only supplies layout params; addView below does any
        // attaching and needs parent non-null.
        View root = inflater.inflate(R.layout.progressList, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        // bind runs after addView, so a failed lookup throws with the root already in parent.
        return bind(root);
    }

    public static ProgressListBinding bind(View rootView) {
        // Each required child is looked up in turn; the first one missing is reported below.
        int id;
        // If header and actionButton are found but R.id.progressList is not, id still holds that
        // id when the block is left, so the message names it and later ids are not searched.
        missingId: {
            id = R.id.header;
            LinearLayout header = (LinearLayout) ViewBindings.findChildViewById(rootView, id);
            if (header == null) {
                break missingId;
            }
            id = R.id.actionButton;
            Button actionButton = (Button) ViewBindings.findChildViewById(rootView, id);
            if (actionButton == null) {
                break missingId;
            }
            // The RecyclerView is bound through R.id.progressList, a separate constant from
            // R.layout.progressList used for inflation. The two cannot be swapped.
            id = R.id.progressList;
            RecyclerView list = (RecyclerView) ViewBindings.findChildViewById(rootView, id);
            if (list == null) {
                break missingId;
            }
            id = R.id.progressIndicator;
            LinearProgressIndicator progressIndicator =
                    (LinearProgressIndicator) ViewBindings.findChildViewById(rootView, id);
            if (progressIndicator == null) {
                break missingId;
            }
            id = R.id.toolbar;
            MaterialToolbar toolbar = (MaterialToolbar) ViewBindings.findChildViewById(rootView, id);
            if (toolbar == null) {
                break missingId;
            }
            id = R.id.emptyText;
            TextView emptyText = (TextView) ViewBindings.findChildViewById(rootView, id);
            if (emptyText == null) {
                break missingId;
            }
            id = R.id.filterButton;
            MaterialButton filterButton = (MaterialButton) ViewBindings.findChildViewById(rootView, id);
            if (filterButton == null) {
                break missingId;
            }
            // The root is cast after filterButton is found but before progressTabs and the rest,
            // so a non-FrameLayout root throws ClassCastException here even if later children are
            // missing too.
            FrameLayout content = (FrameLayout) rootView;
            id = R.id.progressTabs;
            TabLayout tabs = (TabLayout) ViewBindings.findChildViewById(rootView, id);
            if (tabs == null) {
                break missingId;
            }
            id = R.id.countText;
            TextView countText = (TextView) ViewBindings.findChildViewById(rootView, id);
            if (countText == null) {
                break missingId;
            }
            id = R.id.statusText;
            TextView statusText = (TextView) ViewBindings.findChildViewById(rootView, id);
            if (statusText == null) {
                break missingId;
            }
            // rootView fills both root and content, so the two fields refer to one view.
            return new ProgressListBinding((FrameLayout) rootView, header, actionButton, list,
                    progressIndicator, toolbar, emptyText, filterButton, content, tabs, countText,
                    statusText);
        }
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
