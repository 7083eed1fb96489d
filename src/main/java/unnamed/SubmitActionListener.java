/*
 * Treats any keyboard action on the field as a press of the sign-up button, passing the field as
 * the clicked view.
 */
package unnamed;

import android.view.KeyEvent;
import android.widget.TextView;

import com.veltaren.SignupActivity;

/** The keyboard action on the last field sends the form. */
public class SubmitActionListener implements TextView.OnEditorActionListener {
    private final SignupActivity activity;

    public SubmitActionListener(SignupActivity activity) {
        this.activity = activity;
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        activity.btnSignupClick(v);
        // True marks the action as handled.
        return true;
    }
}
