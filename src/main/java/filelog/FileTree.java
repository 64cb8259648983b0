package filelog;

import timber.log.Timber;

/** A Timber tree that writes every log line to a {@link LogFile.Output}. */
public class FileTree extends Timber.Tree {

    private final LogFile.Output output;

    public FileTree(LogFile.Output output) {
        this.output = output;
    }

    @Override
    protected void log(int priority, String tag, String message, Throwable t) {
        output.write(priority, tag, message, t);
    }
}
