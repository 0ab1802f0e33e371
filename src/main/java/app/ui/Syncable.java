/*
 * Declares a single sync method with no parameters and no result.
 */
package app.ui;

public interface Syncable {
    void sync();
}
