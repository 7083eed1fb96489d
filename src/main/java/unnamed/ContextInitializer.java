package unnamed;

import android.app.Application;

/**
 * Holds the application from the moment its base context is attached, before onCreate runs.
 */
public final class ContextInitializer {
    public static Application application;

    public static void init(Application app) {
        application = app;
    }
}
