package appcontext;

import android.app.Application;
import android.content.Context;

/**
 * Holds the application context once the app has started its services.
 */
public final class ContextProvider {
    public static Context context;

    public static void attach(Application app) {
        // The application context outlives any activity; it stays null until attach runs.
        context = app.getApplicationContext();
    }
}
