/*
 * Declares one callback, onDismiss, taking no arguments and returning nothing.
 */
package app.ui;

public interface Dismissible {
    void onDismiss();
}
