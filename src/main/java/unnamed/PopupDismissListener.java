/*
 * Resets EpubViewerActivity's search state each time its search popup closes, writing the
 * activity's fields directly, then toggles the soft keyboard.
 */
package unnamed;

import android.content.Context;
import android.view.inputmethod.InputMethodManager;
import android.widget.PopupWindow;

import com.veltaren.EpubViewerActivity;

/** Closing EpubViewerActivity's search popup resets the search and hides the keyboard. */
public class PopupDismissListener implements PopupWindow.OnDismissListener {
    private final EpubViewerActivity activity;

    public PopupDismissListener(EpubViewerActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onDismiss() {
        // Back to the first match with no remembered query, so the next search starts over.
        activity.searchIndex = 0;
        activity.lastSearchText = "";
        ((InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE)).toggleSoftInput(InputMethodManager.HIDE_IMPLICIT_ONLY, 0);
    }
}
