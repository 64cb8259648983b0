/*
 * Application setup that runs once per process. It installs the base setup, fetches remote config,
 * initializes preferences and resources, then reads the log_to_file preference and configures
 * logging. With file logging on, output also goes to a file in the external cache directory, and
 * uncaught exceptions are logged before the previous default handler receives them.
 */
package de.quatanor;

import android.app.Application;
import android.os.Build;

import base.AppSetup;

import app.core.AppInit;
import app.core.Preferences;
import app.core.RemoteConfigHelper;

import filelog.FileTree;
import filelog.LogFile;

import logger.Logger;

public class Quatanor extends Application {

    public boolean logToFile = false;

    public static class UnhandledExceptionHandler implements Thread.UncaughtExceptionHandler {

        /**
         * Captured when the handler is constructed, which happens before
         * setDefaultUncaughtExceptionHandler installs it, so it holds the handler that was active
         * before.
         */
        private final Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();

        public UnhandledExceptionHandler() {
            Logger.log("Created UnhandledExceptionHandler.");
        }

        /**
         * Logs the exception, then passes it on to the earlier default handler, if any.
         */
        @Override
        public void uncaughtException(Thread thread, Throwable ex) {
            Logger.tag("UHE").error(ex, "Unhandled exception in thread %s!", thread.getName());
            if (previous != null) {
                previous.uncaughtException(thread, ex);
            }
        }

    }

    public final void initLogging() {
        if (logToFile) {
            LogFile.Output handler = new LogFile.Output(this, getExternalCacheDir().getAbsolutePath(), false, new LogFile.Formatter());
            Logger.plant(new FileTree(handler));
            Logger.log("Logging to file enabled.");
            Thread.setDefaultUncaughtExceptionHandler(new UnhandledExceptionHandler());
        }
        Logger.log("Application started, logging is ready.");
        Logger.log("This is quatanor V%s (Release-Type %s, Debug? %s)", "1.2.8_5392", 1, false);
        Logger.log("Host device running on API-level %s", Build.VERSION.SDK_INT);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        AppSetup.install(this);
        RemoteConfigHelper.fetchRemoteConfig();
        // Preferences are initialized before log_to_file is read below and before initLogging uses
        // the resulting flag.
        AppInit.initPreferences(this);
        AppInit.initResources(this);
        logToFile = Preferences.getBoolean("log_to_file", false);
        initLogging();
    }

}
