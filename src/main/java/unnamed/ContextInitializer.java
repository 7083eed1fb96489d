package unnamed;

import android.app.Application;

/**
 * Holds the application from the moment its base context is attached, before onCreate runs, and
 * reads the server address there, so that a process that no screen started has it too.
 */
public final class ContextInitializer {
    public static Application application;

    public static void init(Application app) {
        // The application is stored before AppConfig.init, so code reached from init can read it.
        application = app;
        AppConfig.init(app);
    }
}
