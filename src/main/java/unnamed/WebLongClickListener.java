package unnamed;

import android.view.View;

import com.veltaren.EpubViewerActivity;

/** Consumes long clicks on EpubViewerActivity's page, so the WebView's own selection never starts. */
public class WebLongClickListener implements View.OnLongClickListener {
    private final EpubViewerActivity activity;

    public WebLongClickListener(EpubViewerActivity activity) {
        this.activity = activity;
    }

    @Override
    public boolean onLongClick(View v) {
        // True consumes every long click on the page.
        return true;
    }
}
