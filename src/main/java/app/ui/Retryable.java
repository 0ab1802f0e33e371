/*
 * Declares a single retry method with no parameters or result.
 */
package app.ui;

public interface Retryable {
    void retry();
}
