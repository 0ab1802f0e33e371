/*
 * Declares load(), which the Theta fragment base calls once on attach.
 */
package app.ui;

public interface Loadable {
    void load();
}
