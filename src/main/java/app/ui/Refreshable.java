/*
 * Declares a single refresh operation that takes and returns nothing.
 */
package app.ui;

public interface Refreshable {
    void refresh();
}
