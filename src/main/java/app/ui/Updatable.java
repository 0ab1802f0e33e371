/*
 * Declares one callback, onUpdate, taking no arguments and returning nothing.
 */
package app.ui;

public interface Updatable {
    void onUpdate();
}
