package logger;

import timber.log.Timber;

/**
 * The app's logger, a facade over Timber: {@code Logger.log(...)} for plain lines,
 * {@code Logger.tag("X").debug/info/warn/error(...)} for tagged lines, {@link #plant} to add an output
 * (for example a {@link filelog.FileTree}). Nothing is printed until a tree is planted.
 */
public final class Logger {

    private Logger() {
    }

    public static void plant(Timber.Tree tree) {
        Timber.plant(tree);
    }

    /** An untagged info line. */
    public static void log(String message, Object... args) {
        Timber.i(message, args);
    }

    public static Tag tag(String tag) {
        return new Tag(tag);
    }

    /** Log calls under one tag. */
    public static final class Tag {
        private final String tag;

        Tag(String tag) {
            this.tag = tag;
        }

        public void debug(String message, Object... args) {
            Timber.tag(tag).d(message, args);
        }

        public void info(String message, Object... args) {
            Timber.tag(tag).i(message, args);
        }

        public void warn(String message, Object... args) {
            Timber.tag(tag).w(message, args);
        }

        public void error(Throwable t, String message, Object... args) {
            Timber.tag(tag).e(t, message, args);
        }
    }
}
