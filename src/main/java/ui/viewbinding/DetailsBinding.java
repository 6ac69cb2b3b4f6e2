/*
 * Gives callers typed references to the views of the details layout, so they read fields instead
 * of searching by id. inflate builds the tree from R.layout.details and hands its root to bind.
 * bind finds each required child by id, casts it to its declared type and passes them all to the
 * private constructor. A child that cannot be found makes bind throw a NullPointerException naming
 * that resource, so a returned DetailsBinding has every field non-null. Fields are final and set
 * once; the object only holds references and never changes the views.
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
import com.google.android.material.button.MaterialButton;

import com.dorvivio.diskdiggerpro.R;

public final class DetailsBinding {
    /**
     * The inflated top view; bind casts it to FrameLayout, so a layout with another root type
     * throws ClassCastException even after every child is found.
     */
    private final FrameLayout root;

    public final LinearLayout header;

    public final MaterialButton saveButton;

    public final MaterialButton cancelButton;

    /**
     * Declared as Button rather than MaterialButton, so any Button subclass under R.id.skipButton
     * satisfies the cast in bind.
     */
    public final Button skipButton;

    public final LinearLayout panel;

    public final MaterialToolbar toolbar;

    public final Button retryButton;

    public final LinearLayout statusPanel;

    public final TextView titleText;

    public final TextView subtitleText;

    public final ProgressBar progress;

    public final LinearLayout detailsPanel;

    public final TextView nameText;

    public final TextView sizeText;

    public final TextView dateText;

    public final TextView pathText;

    public final TextView typeText;

    public final LinearLayout footer;

    /**
     * Private so only bind creates instances; it stores references without checking them and
     * relies on bind having rejected nulls.
     */
    private DetailsBinding(FrameLayout root, LinearLayout header, MaterialButton saveButton,
            MaterialButton cancelButton, Button skipButton, LinearLayout panel,
            MaterialToolbar toolbar, Button retryButton, LinearLayout statusPanel,
            TextView titleText, TextView subtitleText, ProgressBar progress,
            LinearLayout detailsPanel, TextView nameText, TextView sizeText, TextView dateText,
            TextView pathText, TextView typeText, LinearLayout footer) {
        this.root = root;
        this.header = header;
        this.saveButton = saveButton;
        this.cancelButton = cancelButton;
        this.skipButton = skipButton;
        this.panel = panel;
        this.toolbar = toolbar;
        this.retryButton = retryButton;
        this.statusPanel = statusPanel;
        this.titleText = titleText;
        this.subtitleText = subtitleText;
        this.progress = progress;
        this.detailsPanel = detailsPanel;
        this.nameText = nameText;
        this.sizeText = sizeText;
        this.dateText = dateText;
        this.pathText = pathText;
        this.typeText = typeText;
        this.footer = footer;
    }

    /**
     * Returns the same view bind received, already cast; after inflate with attachToParent true it
     * is also a child of that parent.
     */
    public FrameLayout getRoot() {
        return root;
    }

    /**
     * Shortcut with no parent: the root gets no layout params from a parent and is not attached,
     * so the caller must add getRoot() to a hierarchy itself.
     */
    public static DetailsBinding inflate(LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    public static DetailsBinding inflate(LayoutInflater inflater, ViewGroup parent,
            boolean attachToParent) {
        // attachToRoot is false even when attachToParent is true; parent is passed only so the
        // root takes layout params from it, and attaching is left to addView below.
        View root = inflater.inflate(R.layout.details, parent, false);
        // attachToParent true requires a non-null parent, otherwise parent.addView throws
        // NullPointerException.
        if (attachToParent) {
            parent.addView(root);
        }
        // bind runs after any addView, so a missing child throws only after the root has already
        // been added to parent.
        return bind(root);
    }

    /**
     * Accepts a tree inflated elsewhere as well as one from inflate; each cast throws
     * ClassCastException if the view under an id has an incompatible type, separate from the
     * missing-id path.
     */
    public static DetailsBinding bind(View rootView) {
        // Each required child is looked up in turn; the first one missing is reported below.
        int id;
        // The labeled block lets every null check jump to one error path with id still holding the
        // id just tried: if header and saveButton are found but cancelButton is not, the message
        // names cancelButton and no later id is searched.
        missingId: {
            id = R.id.header;
            LinearLayout header = (LinearLayout) ViewBindings.findChildViewById(rootView, id);
            if (header == null) {
                break missingId;
            }
            id = R.id.saveButton;
            MaterialButton saveButton = (MaterialButton) ViewBindings.findChildViewById(rootView, id);
            if (saveButton == null) {
                break missingId;
            }
            id = R.id.cancelButton;
            MaterialButton cancelButton = (MaterialButton) ViewBindings.findChildViewById(rootView, id);
            if (cancelButton == null) {
                break missingId;
            }
            id = R.id.skipButton;
            Button skipButton = (Button) ViewBindings.findChildViewById(rootView, id);
            if (skipButton == null) {
                break missingId;
            }
            id = R.id.panel;
            LinearLayout panel = (LinearLayout) ViewBindings.findChildViewById(rootView, id);
            if (panel == null) {
                break missingId;
            }
            id = R.id.toolbar;
            MaterialToolbar toolbar = (MaterialToolbar) ViewBindings.findChildViewById(rootView, id);
            if (toolbar == null) {
                break missingId;
            }
            id = R.id.retryButton;
            Button retryButton = (Button) ViewBindings.findChildViewById(rootView, id);
            if (retryButton == null) {
                break missingId;
            }
            id = R.id.statusPanel;
            LinearLayout statusPanel = (LinearLayout) ViewBindings.findChildViewById(rootView, id);
            if (statusPanel == null) {
                break missingId;
            }
            id = R.id.titleText;
            TextView titleText = (TextView) ViewBindings.findChildViewById(rootView, id);
            if (titleText == null) {
                break missingId;
            }
            id = R.id.subtitleText;
            TextView subtitleText = (TextView) ViewBindings.findChildViewById(rootView, id);
            if (subtitleText == null) {
                break missingId;
            }
            // The ProgressBar field is bound through R.id.detailsProgress, and footer below
            // through R.id.detailsFooter. Field names and id names differ, so renaming one leaves
            // the other unchanged.
            id = R.id.detailsProgress;
            ProgressBar progress = (ProgressBar) ViewBindings.findChildViewById(rootView, id);
            if (progress == null) {
                break missingId;
            }
            id = R.id.detailsPanel;
            LinearLayout detailsPanel = (LinearLayout) ViewBindings.findChildViewById(rootView, id);
            if (detailsPanel == null) {
                break missingId;
            }
            id = R.id.nameText;
            TextView nameText = (TextView) ViewBindings.findChildViewById(rootView, id);
            if (nameText == null) {
                break missingId;
            }
            id = R.id.sizeText;
            TextView sizeText = (TextView) ViewBindings.findChildViewById(rootView, id);
            if (sizeText == null) {
                break missingId;
            }
            id = R.id.dateText;
            TextView dateText = (TextView) ViewBindings.findChildViewById(rootView, id);
            if (dateText == null) {
                break missingId;
            }
            id = R.id.pathText;
            TextView pathText = (TextView) ViewBindings.findChildViewById(rootView, id);
            if (pathText == null) {
                break missingId;
            }
            id = R.id.typeText;
            TextView typeText = (TextView) ViewBindings.findChildViewById(rootView, id);
            if (typeText == null) {
                break missingId;
            }
            id = R.id.detailsFooter;
            LinearLayout footer = (LinearLayout) ViewBindings.findChildViewById(rootView, id);
            if (footer == null) {
                break missingId;
            }
            // Reached only when all 18 lookups returned views; the root cast is done last, after
            // every child check.
            return new DetailsBinding((FrameLayout) rootView, header, saveButton, cancelButton,
                    skipButton, panel, toolbar, retryButton, statusPanel, titleText, subtitleText,
                    progress, detailsPanel, nameText, sizeText, dateText, pathText, typeText, footer
            );
        }
        // getResourceName turns the numeric id into its full resource name, so the message shows a
        // readable name instead of a number.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
