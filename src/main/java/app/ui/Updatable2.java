/*
 * Declares one update method taking no arguments and returning nothing.
 */
package app.ui;

public interface Updatable2 {
    void update();
}
