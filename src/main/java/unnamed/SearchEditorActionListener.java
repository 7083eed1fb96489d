package unnamed;

import android.view.KeyEvent;
import android.widget.TextView;

import com.veltaren.EpubViewerActivity;

/** The keyboard's action key in EpubViewerActivity's search box finds the next match. */
public class SearchEditorActionListener implements TextView.OnEditorActionListener {
    private final EpubViewerActivity activity;

    public SearchEditorActionListener(EpubViewerActivity activity) {
        this.activity = activity;
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        // Any action key searches, whatever actionId; true marks the action as handled.
        activity.searchNext();
        return true;
    }
}
