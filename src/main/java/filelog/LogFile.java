package filelog;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Log files written to a directory as {@code *.log} (the files {@code app.logs.LogManagerFragment}
 * lists from the external cache directory).
 */
public final class LogFile {

    private LogFile() {
    }

    /**
     * Writes formatted lines to a log file in {@code dirPath}. With {@code append} all runs share the
     * file {@code <package>.log}; without it each run starts its own file named by its start time.
     */
    public static class Output {
        private final File file;
        private final Formatter formatter;

        public Output(Context context, String dirPath, boolean append, Formatter formatter) {
            this.formatter = formatter;
            String name = append ? context.getPackageName()
                    : new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss", Locale.US).format(new Date());
            File dir = new File(dirPath);
            dir.mkdirs();
            this.file = new File(dir, name + ".log");
        }

        public File getFile() {
            return file;
        }

        public synchronized void write(int priority, String tag, String message, Throwable t) {
            try (FileWriter writer = new FileWriter(file, true)) {
                writer.write(formatter.format(priority, tag, message, t));
            } catch (IOException e) {
                Log.e("LogFile", "Unable to write log file " + file, e);
            }
        }
    }

    /** One line per entry: time, level letter, tag and message (Timber already appends the stack trace). */
    public static class Formatter {
        private final SimpleDateFormat time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US);

        public String format(int priority, String tag, String message, Throwable t) {
            return time.format(new Date()) + " " + level(priority) + "/" + (tag == null ? "-" : tag) + ": " + message + "\n";
        }

        private static String level(int priority) {
            switch (priority) {
                case Log.VERBOSE: return "V";
                case Log.DEBUG: return "D";
                case Log.INFO: return "I";
                case Log.WARN: return "W";
                case Log.ERROR: return "E";
                default: return "A";
            }
        }
    }
}
