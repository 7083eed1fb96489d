/*
 * Resets the search box's buttons on each edit: the next-match button shows the search icon again
 * and the previous-match button shrinks to no width.
 */
package unnamed;

import android.text.Editable;
import android.text.TextWatcher;

import com.veltaren.EpubViewerActivity;
import com.veltaren.R;

/** Typing in EpubViewerActivity's search box turns "next" back into "search" and hides "previous". */
public class SearchTextWatcher implements TextWatcher {
    private final EpubViewerActivity activity;

    public SearchTextWatcher(EpubViewerActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        activity.searchNextButton.setImageResource(R.drawable.search);
        // Width 0 keeps the button in the layout but gives it no room.
        activity.searchPrevButton.getLayoutParams().width = 0;
    }

    /**
     * Only the change itself matters; the interface requires these two methods.
     */
    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void afterTextChanged(Editable s) {
    }
}
