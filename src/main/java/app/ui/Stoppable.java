/*
 * Declares one stop method that takes no arguments and returns void.
 */
package app.ui;

public interface Stoppable {
    void stop();
}
