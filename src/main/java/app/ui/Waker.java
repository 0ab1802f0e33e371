/*
 * Declares one callback, onWake, taking no arguments and returning nothing.
 */
package app.ui;

public interface Waker {
    void onWake();
}
