/*
 * Runs on every scroll of the reader's page: refreshes the read percent and the sync check, then
 * drives two prompts through the activity's flags. While ready is set, the first scroll records a
 * starting page, and more than six pages past it shows the comment suggestion. Once ready is false
 * and restoring is set, more than ten pages past the same start shows the share suggestion.
 */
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
        activity.updateReadPercent();
        activity.checkSyncProgress();
        if (activity.ready) {
            // 0 means no start is recorded yet, so being on page 0 leaves it unset.
            if (activity.savedPage == 0)
                activity.savedPage = activity.currentPageNumber;
            // With savedPage 3, page 10 is 7 past it and shows the comment suggestion; page 14, 11
            // past, later passes the share check.
            if (activity.currentPageNumber - activity.savedPage > 6)
                if ((activity.settingsPopup == null || !activity.settingsPopup.isShowing())
                        && (activity.searchPopup == null || !activity.searchPopup.isShowing())
                        && (activity.toolsPopup == null || !activity.toolsPopup.isShowing())) {
                    // Cleared before showing, so this branch stops and the else branch takes over.
                    activity.ready = false;
                    activity.showCommentSuggest();
                }
        } else {
            if (activity.restoring)
                if (activity.currentPageNumber - activity.savedPage > 10)
                    if ((activity.settingsPopup == null || !activity.settingsPopup.isShowing())
                            && (activity.searchPopup == null || !activity.searchPopup.isShowing())
                            && (activity.toolsPopup == null || !activity.toolsPopup.isShowing())
                            && (activity.commentPopup == null || !activity.commentPopup.isShowing())) {
                        activity.restoring = false;
                        activity.showShareSuggest();
                    }
        }
    }
}
