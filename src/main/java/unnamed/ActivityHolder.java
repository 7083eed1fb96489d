/*
 * Wraps an Activity, rejected if null, and returns it either as a plain Activity or cast to
 * FragmentActivity, with instanceof checks for each view.
 */
package unnamed;

import android.app.Activity;

import androidx.core.util.Preconditions;
import androidx.fragment.app.FragmentActivity;

public class ActivityHolder {
    public final Object host;

    public ActivityHolder(Activity activity) {
        Preconditions.checkNotNull(activity, "Activity must not be null");
        this.host = activity;
    }

    public final Activity getActivity() {
        return (Activity) this.host;
    }

    /**
     * The cast throws ClassCastException unless isFragmentActivity() is true, so check that first.
     */
    public final FragmentActivity getFragmentActivity() {
        return (FragmentActivity) this.host;
    }

    public final boolean isActivity() {
        return this.host instanceof Activity;
    }

    public final boolean isFragmentActivity() {
        return this.host instanceof FragmentActivity;
    }
}
