/*
 * Declares a single start method with no arguments or return value.
 */
package app.ui;

public interface Startable2 {
    void start();
}
