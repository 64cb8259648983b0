package base;

import android.app.Application;

/**
 * The one-line installer called first in {@code Application.onCreate} (the place and form of the
 * debug-only leak watcher's {@code install(Application)}). This is a release build (the app logs
 * "Debug? false"), where that install does nothing, so nothing is installed here.
 */
public final class AppSetup {

    private AppSetup() {
    }

    public static void install(Application application) {
    }
}
