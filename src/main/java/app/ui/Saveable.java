/*
 * Declares one save method taking nothing and returning no value.
 */
package app.ui;

public interface Saveable {
    void save();
}
