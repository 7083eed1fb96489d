package unnamed;

import android.app.Application;

import androidx.lifecycle.AndroidViewModel;

/** The application-wide view model the detail screen obtains. */
public class AppViewModel extends AndroidViewModel {
    /**
     * Holds the Application so it lives beyond any single activity.
     */
    public AppViewModel(Application application) {
        super(application);
    }
}
