/*
 * Lists the app's format handlers in a RecyclerView, one row per entry of the shared
 * extension-handler list, and lets the user toggle whether each format is selected. The adapter
 * only sizes the list and creates or binds holders. Each FileViewHolder looks up its
 * FormatDescriptor by position, fills the title, description and icons, and flips the descriptor's
 * selected flag when its row is tapped. Selection state lives on the shared descriptors, not in
 * the adapter, so a recycled holder shows the right check mark once bindItem reads it again.
 */
package com.dorvivio.diskdiggerpro;

import filetype.FormatDescriptor;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;


import kotlin.jvm.internal.Intrinsics;

public final class FileListAdapter extends RecyclerView.Adapter {
    @Override
    public int getItemCount() {
        // The count comes from the same shared list that bindItem indexes; the two must agree or
        // binding goes out of range.
        return DiskDiggerApplication.Companion.getInstance().getExtensionHandlers().size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int i) {
        // The cast holds because onCreateViewHolder only ever creates FileViewHolder.
        bind((FileViewHolder) viewHolder, i);
    }

    public void bind(FileViewHolder fileViewHolder, int i) {
        Intrinsics.checkNotNullParameter(fileViewHolder, "holder");
        fileViewHolder.bindItem(i);
    }

    @Override
    public FileViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        Intrinsics.checkNotNullParameter(viewGroup, "parent");
        // attachToRoot is false because RecyclerView attaches each row itself.
        View inflate = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.format_list_item, viewGroup, false);
        Intrinsics.checkNotNullExpressionValue(inflate, "inflate(...)");
        return new FileViewHolder(inflate);
    }

    public static final class FileViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        /**
         * Descriptor of the bound row. It is null until bindItem first runs, and reading it before
         * then goes through the uninitialized-property exception.
         */
        private FormatDescriptor item;
        private ImageView selectedIcon;
        private TextView descriptionView;
        private TextView titleView;
        private ImageView typeIcon;

        public FileViewHolder(View view) {
            super(view);
            Intrinsics.checkNotNullParameter(view, "itemView");

            View findViewById = view.findViewById(R.id.format_title);
            Intrinsics.checkNotNullExpressionValue(findViewById, "findViewById(...)");
            titleView = (TextView) findViewById;

            View findViewById2 = view.findViewById(R.id.format_icon);
            Intrinsics.checkNotNullExpressionValue(findViewById2, "findViewById(...)");
            typeIcon = (ImageView) findViewById2;

            View findViewById3 = view.findViewById(R.id.format_description);
            Intrinsics.checkNotNullExpressionValue(findViewById3, "findViewById(...)");
            descriptionView = (TextView) findViewById3;

            View findViewById4 = view.findViewById(R.id.format_check);
            Intrinsics.checkNotNullExpressionValue(findViewById4, "findViewById(...)");
            selectedIcon = (ImageView) findViewById4;

            // The whole row is the click target, handled by onClick.
            view.setOnClickListener(this);
        }

        /**
         * Picks the checked or unchecked drawable from the descriptor's current flag; it runs at
         * the end of each bind and after each toggle.
         */
        private final void updateSelectedIcon() {
            ImageView iv = this.selectedIcon;
            FormatDescriptor fd = this.item;
            if (fd == null) {
                Intrinsics.throwUninitializedPropertyAccessException("x");
                fd = null;
            }
            iv.setImageResource(fd.isSelected() ? R.drawable.ic_checked : R.drawable.ic_unchecked);
        }

        public final void bindItem(int position) {
            // The holder keeps a reference to the shared descriptor, so a toggle in onClick
            // changes the shared list's entry itself.
            this.item = (FormatDescriptor) DiskDiggerApplication.Companion.getInstance().getExtensionHandlers().get(position);

            TextView textView = this.titleView;
            FormatDescriptor formatDescriptor = this.item;
            String str;
            if (formatDescriptor == null) {
                Intrinsics.throwUninitializedPropertyAccessException("x");
                formatDescriptor = null;
            }
            String extension = formatDescriptor.getExtension();
            // Outside Pro, descriptors whose isAnimated is true get a suffix. For example,
            // extension "abc" shows as "abc - [Pro only] "; in Pro it shows as "abc".
            if (!DiskDiggerApplication.Companion.getInstance().isPro()) {
                FormatDescriptor descriptor = this.item;
                if (descriptor == null)
                    Intrinsics.throwUninitializedPropertyAccessException("x");
                if (descriptor.isAnimated())
                    str = " - [Pro only] ";
                else
                    str = "";
            } else {
                str = "";
            }
            textView.setText(extension + str);

            TextView textView2 = this.descriptionView;
            FormatDescriptor formatDescriptor2 = this.item;
            if (formatDescriptor2 == null) {
                Intrinsics.throwUninitializedPropertyAccessException("x");
                formatDescriptor2 = null;
            }
            textView2.setText(formatDescriptor2.getDescription());

            ImageView imageView = this.typeIcon;
            FormatDescriptor formatDescriptor3 = this.item;
            if (formatDescriptor3 == null) {
                Intrinsics.throwUninitializedPropertyAccessException("x");
                formatDescriptor3 = null;
            }
            imageView.setImageResource(formatDescriptor3.getIconRes());

            updateSelectedIcon();
        }

        @Override
        public void onClick(View view) {
            Intrinsics.checkNotNullParameter(view, "v");
            FormatDescriptor formatDescriptor = this.item;
            FormatDescriptor formatDescriptor2 = null;
            if (formatDescriptor == null) {
                Intrinsics.throwUninitializedPropertyAccessException("x");
                formatDescriptor = null;
            }
            FormatDescriptor formatDescriptor3 = this.item;
            if (formatDescriptor3 == null) {
                Intrinsics.throwUninitializedPropertyAccessException("x");
                formatDescriptor2 = null;
            } else {
                formatDescriptor2 = formatDescriptor3;
            }
            // Inverts the shared descriptor's selected flag, then redraws only the check mark,
            // since nothing else in the row depends on it.
            formatDescriptor.setSelected(!formatDescriptor2.isSelected());
            updateSelectedIcon();
        }
    }
}
