/*
 * Checked exception that carries only a message.
 */
package app.sync;

public final class ReportException extends Exception {
    public ReportException(String message) {
        super(message);
    }
}
