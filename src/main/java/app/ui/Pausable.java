/*
 * Declares a single pause method taking no arguments and returning void.
 */
package app.ui;

public interface Pausable {
    void pause();
}
