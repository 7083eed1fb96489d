package unnamed;

import androidx.fragment.app.Fragment;

/** Base of the tab fragments; the host activity reports which bottom tab is current. */
public class BaseFragment extends Fragment {
    /** Implemented by the activity that hosts the tab fragments. */
    public interface Listener {
    }

    /**
     * Static, so it is shared by every tab fragment and lasts as long as the process.
     */
    public static String currentTab;

    public static void setCurrentTab(String tab) {
        currentTab = tab;
    }
}
