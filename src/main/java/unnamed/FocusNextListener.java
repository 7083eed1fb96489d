package unnamed;

import android.view.KeyEvent;
import android.widget.TextView;

import com.veltaren.SignupActivity;

/** The first-name field's keyboard action moves on to the last name. */
public class FocusNextListener implements TextView.OnEditorActionListener {
    private final SignupActivity activity;

    public FocusNextListener(SignupActivity activity) {
        this.activity = activity;
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        // True only if focus moved; otherwise the keyboard action gets its default handling.
        return activity.lastNameField.requestFocus();
    }
}
