/*
 * Sets a view's visibility with View#setTransitionVisibility through a nested static holder,
 * except on API 28, which uses the superclass. The first NoSuchMethodError clears a shared static
 * flag, so later calls on any instance skip the attempt and leave visibility unchanged.
 */
package unnamed;

import android.os.Build;
import android.view.View;

public class TransitionVisibilityView extends VisibilityHelper {
    // cleared once View#setTransitionVisibility turns out to be unavailable
    public static boolean transitionSupported = true;

    @Override
    public void setVisibilityWithTransition(View view, int visibility) {
        // API 28 uses the superclass implementation
        if (Build.VERSION.SDK_INT == Build.VERSION_CODES.P) {
            super.setVisibilityWithTransition(view, visibility);
            return;
        }
        if (transitionSupported) {
            try {
                TransitionApi.setTransitionVisibility(view, visibility);
            } catch (NoSuchMethodError e) {
                transitionSupported = false;
            }
        }
    }

    public abstract static class TransitionApi {
        public static void setTransitionVisibility(View view, int visibility) {
            view.setTransitionVisibility(visibility);
        }
    }
}
