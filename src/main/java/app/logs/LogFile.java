/*
 * Holds the log File behind one list row.
 */
package app.logs;

import java.io.File;

public class LogFile {
    public File file;

    public LogFile(File file) {
        this.file = file;
    }

    public File getFile() {
        return file;
    }

}
