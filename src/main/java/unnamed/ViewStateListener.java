/*
 * Callbacks that receive the affected View when it is attached, detached or changed.
 */
package unnamed;

import android.view.View;

public interface ViewStateListener {
    void onViewAttached(View v);

    void onViewDetached(View v);

    void onViewChanged(View v);
}
