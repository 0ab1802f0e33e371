/*
 * Declares one reset method that takes no arguments and returns nothing.
 */
package app.ui;

public interface Resettable {
    void reset();
}
