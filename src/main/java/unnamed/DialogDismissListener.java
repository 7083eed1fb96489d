package unnamed;

import android.app.Activity;
import android.content.DialogInterface;

/** "Continue" on the sign-up result closes the dialog and the form. */
public class DialogDismissListener implements DialogInterface.OnClickListener {
    private final Activity activity;

    public DialogDismissListener(Activity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
        // Finishes the activity whichever button this listener is attached to.
        activity.finish();
    }
}
