/*
 * Declares one callback, onStartup, taking no arguments and returning nothing.
 */
package app.ui;

public interface Startable {
    void onStartup();
}
