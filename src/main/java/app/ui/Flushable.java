/*
 * Declares one callback, onFlush, taking no arguments and returning nothing.
 */
package app.ui;

public interface Flushable {
    void onFlush();
}
