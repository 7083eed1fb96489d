package unnamed;

import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.veltaren.EpubViewerActivity;
import com.veltaren.main.MainActivity;

/**
 * Link routing of EpubViewerActivity's pages: add comment, buy the book (the store), anchors
 * within the book, any other link in a browser. The WebView never navigates by itself.
 */
public class EpubWebViewClient extends WebViewClient {
    private final EpubViewerActivity activity;

    public EpubWebViewClient(EpubViewerActivity activity) {
        this.activity = activity;
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        try {
            Uri uri = Uri.parse(url);
            // Suffix matches: any URL ending in these names takes the action, whatever comes
            // before.
            if (url.endsWith("kr-add-comment"))
                activity.btnEpubShowCommentsClick(null);
            else if (url.endsWith("kr-buybook")) {
                Intent intent = new Intent(activity, MainActivity.class);
                // In this order: the book id from the viewer's "ei" extra, the token from
                // "tokenId", and the device id.
                intent.putExtra("url", "http://s.shop.example/android-bookstore?book=" + activity.intent.getStringExtra("ei") + "&t=" + activity.intent.getStringExtra("tokenId") + "&v=" + activity.deviceId);
                activity.startActivity(intent);
            } else if (uri.getQueryParameter("kr-anchor") != null)
                activity.goToAnchor(uri.getQueryParameter("kr-anchor"));
            else
                activity.startActivity(new Intent(Intent.ACTION_VIEW, uri));
        } catch (Exception ex) {
        }
        // Always true, so the WebView loads nothing itself. A failure above, such as no app for
        // the link, is ignored.
        return true;
    }
}
