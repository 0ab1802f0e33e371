/*
 * Declares a single dismiss method taking no arguments and returning nothing.
 */
package app.ui;

public interface Dismissable {
    void dismiss();
}
