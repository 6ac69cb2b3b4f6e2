/*
 * Gives typed access to a LinearLayout-rooted layout holding a text view, a RecyclerView and a
 * NestedScrollView. inflate builds R.layout.nestedList, attaches it with addView if asked and
 * passes the root to bind. bind finds each child by id, casts it, and throws a
 * NullPointerException naming the first id it cannot find.
 */
package ui.viewbinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBindings;

import com.dorvivio.diskdiggerpro.R;

public final class NestedListBinding {
    private final LinearLayout root;

    public final TextView emptyText;

    public final RecyclerView list;

    public final NestedScrollView scrollView;

    private NestedListBinding(LinearLayout root, TextView emptyText, RecyclerView list,
            NestedScrollView scrollView) {
        this.root = root;
        this.emptyText = emptyText;
        this.list = list;
        this.scrollView = scrollView;
    }

    public LinearLayout getRoot() {
        return root;
    }

    public static NestedListBinding inflate(LayoutInflater inflater, ViewGroup parent,
            boolean attachToParent) {
        // attachToRoot stays false so parent only supplies layout params; addView below does any
        // attaching and requires a non-null parent.
        View root = inflater.inflate(R.layout.nestedList, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    public static NestedListBinding bind(View rootView) {
        // Each required child is looked up in turn; the first one missing is reported below.
        int id;
        missingId: {
            // The emptyText field is bound through R.id.captionText. ImagePreviewBinding uses the
            // same id for its nameText.
            id = R.id.captionText;
            TextView emptyText = (TextView) ViewBindings.findChildViewById(rootView, id);
            if (emptyText == null) {
                break missingId;
            }
            id = R.id.nestedList;
            RecyclerView list = (RecyclerView) ViewBindings.findChildViewById(rootView, id);
            if (list == null) {
                break missingId;
            }
            // Here this id is cast to NestedScrollView, while ImagePreviewBinding casts the same
            // id to FrameLayout; each cast is checked only against the tree given to its own bind.
            id = R.id.scrollContainer;
            NestedScrollView scrollView = (NestedScrollView) ViewBindings.findChildViewById(rootView, id);
            if (scrollView == null) {
                break missingId;
            }
            // The root cast comes last, so a root that is not a LinearLayout throws
            // ClassCastException only after all three children were found.
            return new NestedListBinding((LinearLayout) rootView, emptyText, list, scrollView);
        }
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
