/*
 * Declares one callback, onMount, taking no arguments and returning nothing.
 */
package app.ui;

public interface Mountable {
    void onMount();
}
