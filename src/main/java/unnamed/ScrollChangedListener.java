package unnamed;

import com.veltaren.CustomizedWebView;
import com.veltaren.EpubViewerActivity;

/**
 * Scrolling EpubViewerActivity's page: updates the read percent, loads more text, and once
 * suggests a comment (after 6 pages) and then sharing (after 10), when no popup is open.
 */
public class ScrollChangedListener implements CustomizedWebView.OnScrollChangedCallback {
    private final EpubViewerActivity activity;

    public ScrollChangedListener(EpubViewerActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onScroll(int x, int y) {
        EpubViewerActivity a = activity;
        a.updateReadPercent();
        a.checkSyncProgress();
        if (a.ready) {
            if (a.savedPage == 0)
                a.savedPage = a.currentPageNumber;
            if (a.currentPageNumber - a.savedPage > 6)
                if ((a.settingsPopup == null || !a.settingsPopup.isShowing())
                        && (a.searchPopup == null || !a.searchPopup.isShowing())
                        && (a.toolsPopup == null || !a.toolsPopup.isShowing())) {
                    a.ready = false;
                    a.showCommentSuggest();
                }
        } else {
            if (a.restoring)
                if (a.currentPageNumber - a.savedPage > 10)
                    if ((a.settingsPopup == null || !a.settingsPopup.isShowing())
                            && (a.searchPopup == null || !a.searchPopup.isShowing())
                            && (a.toolsPopup == null || !a.toolsPopup.isShowing())
                            && (a.commentPopup == null || !a.commentPopup.isShowing())) {
                        a.restoring = false;
                        a.showShareSuggest();
                    }
        }
    }
}
