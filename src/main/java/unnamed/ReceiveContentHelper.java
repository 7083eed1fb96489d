/*
 * Routes paste and drag-and-drop into ViewCompat.performReceiveContent on API levels below 31, for
 * views that declare receive-content MIME types. handlePaste turns paste menu actions into a
 * clipboard payload; handleDrag accepts drag starts for views that are not TextViews and, on drop,
 * finds the hosting Activity through findActivity to request drag permissions before delivering
 * the clip through DragDropHelper. Each entry point returns false when its conditions do not hold.
 */
package unnamed;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.ContextWrapper;
import android.os.Build;
import android.text.Selection;
import android.text.Spannable;
import android.util.Log;
import android.view.DragEvent;
import android.view.View;
import android.widget.TextView;

import androidx.core.view.ContentInfoCompat;
import androidx.core.view.ViewCompat;

public abstract class ReceiveContentHelper {

    public static boolean handlePaste(TextView textView, int id) {
        if (Build.VERSION.SDK_INT < 31
                && (ViewCompat.getOnReceiveContentMimeTypes(textView) != null)
                && (id == android.R.id.paste || id == android.R.id.pasteAsPlainText)) {
            ClipboardManager clipboard = (ClipboardManager) textView.getContext().getSystemService("clipboard");
            ClipData clip;
            if (clipboard == null) {
                clip = null;
            } else {
                clip = clipboard.getPrimaryClip();
            }
            if (clip != null && clip.getItemCount() > 0) {
                // Source 1 is ContentInfoCompat's clipboard source; flag 1, conversion to plain
                // text, is set for every id other than plain paste, which here means
                // pasteAsPlainText.
                ViewCompat.performReceiveContent(
                        textView,
                        new ContentInfoCompat.Builder(clip, 1)
                                .setFlags(id != android.R.id.paste ? 1 : 0)
                                .build()
                );
            }
            // True even when nothing was pasted, so the menu action counts as handled.
            return true;
        }
        return false;
    }

    /**
     * Unwraps ContextWrapper layers until it finds an Activity, and returns null once the chain
     * reaches a context that is not a wrapper.
     */
    public static Activity findActivity(View view) {
        Context context;
        for (
                context = view.getContext();
                context instanceof ContextWrapper;
                context = ((ContextWrapper) ((ContextWrapper) context)).getBaseContext()
        ) {
            if (context instanceof Activity) {
                return ((Activity) context);
            }
        }
        return null;
    }

    public static boolean handleDrag(View view, DragEvent event) {
        // Handles only API 24 to 30, drags carrying no local state, and views that declare MIME
        // types; other cases return false.
        if (Build.VERSION.SDK_INT < 31
                && Build.VERSION.SDK_INT >= 24
                && (event.getLocalState() == null)
                && (ViewCompat.getOnReceiveContentMimeTypes(view) != null)) {
            Activity activity = findActivity(view);
            if (activity == null) {
                Log.i(
                        "ReceiveContent",
                        "Can't handle drop: no activity: view=" + view
                );
                return false;
            } else if (event.getAction() == 1) {
                return !(view instanceof TextView);
            } else {
                // Action 3 is ACTION_DROP; any other action returns false.
                if (event.getAction() == 3) {
                    if (view instanceof TextView) {
                        return DragDropHelper.dropIntoTextView(event, ((TextView) view), activity);
                    }
                    return DragDropHelper.dropIntoView(event, view, activity);
                }
            }
        }

        return false;
    }

    public abstract static class DragDropHelper {

        public static boolean dropIntoView(
                DragEvent event, View view, Activity activity
        ) {
            // Drag permissions are requested through the Activity before the clip is delivered,
            // which is why a drop without an Activity is refused above.
            activity.requestDragAndDropPermissions(event);
            ViewCompat.performReceiveContent(
                    view,
                    new ContentInfoCompat.Builder(
                            event.getClipData(),
                            3).build()
            );
            return true;
        }

        public static boolean dropIntoTextView(
                DragEvent event, TextView textView,
                Activity activity
        ) {
            activity.requestDragAndDropPermissions(event);
            int offset = textView.getOffsetForPosition(
                    event.getX(),
                    event.getY()
            );
            // Moving the cursor to the drop offset and inserting happen inside one batch edit;
            // endBatchEdit runs in finally so the batch is closed even if receiving throws.
            textView.beginBatchEdit();
            try {
                // The TextView's text must be Spannable, as in an editable view, or this cast
                // fails.
                Selection.setSelection((Spannable) textView.getText(), offset);
                ViewCompat.performReceiveContent(
                        textView,
                        new ContentInfoCompat.Builder(
                                event.getClipData(),
                                3).build()
                );
            } finally {
                textView.endBatchEdit();
            }
            return true;
        }
    }
}
