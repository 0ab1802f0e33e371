/*
 * Declares one callback, onQuit, taking no arguments and returning nothing.
 */
package app.ui;

public interface Quittable {
    void onQuit();
}
