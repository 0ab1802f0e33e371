/*
 * Declares one callback, onTick, taking no arguments and returning nothing.
 */
package app.ui;

public interface Ticker {
    void onTick();
}
