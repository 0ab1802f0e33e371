/*
 * Declares one callback, onWorkDone, taking no arguments and returning nothing.
 */
package app.ui;

public interface WorkFinisher {
    void onWorkDone();
}
