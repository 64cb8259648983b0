/*
 * Status listener whose printed statuses all go to System.out.
 */
package app.status;

import java.io.PrintStream;

public class ConsoleStatusListener extends AbstractStatusListener {

    @Override
    public PrintStream getPrintStream() {
        return System.out;
    }
}
