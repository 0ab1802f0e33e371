/*
 * Declares one callback, onJoin, taking no arguments and returning nothing.
 */
package app.ui;

public interface Joinable {
    void onJoin();
}
