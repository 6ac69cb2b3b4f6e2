/*
 * Keeps at most one bottom sheet under the shared tag "bottom_sheet_fragment": showing a sheet
 * first dismisses any sheet with that tag, and both calls do nothing once the manager has saved
 * state or is destroyed.
 */
package app.scan.ui;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

public final class BottomSheetHelper {
    public BottomSheetHelper() {
    }

    public final void showSheet(FragmentManager manager, DialogFragment dialog) {
        if (!manager.isStateSaved() && !manager.isDestroyed()) {
            dismissSheet(manager);
            dialog.show(manager, "bottom_sheet_fragment");
        }
    }

    public final void dismissSheet(FragmentManager manager) {
        DialogFragment existingSheet;
        if (!manager.isStateSaved() && !manager.isDestroyed() && (existingSheet = (DialogFragment) manager.findFragmentByTag("bottom_sheet_fragment")) != null) {
            existingSheet.dismiss();
        }
    }
}
