/*
 * Receiver for status entries as they are reported to it.
 */
package app.status;

public interface StatusListener {

    void addStatus(Status status);

}
