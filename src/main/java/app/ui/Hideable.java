/*
 * Declares one callback, onHide, taking no arguments and returning nothing.
 */
package app.ui;

public interface Hideable {
    void onHide();
}
