/*
 * Declares one play method with no parameters and no return value.
 */
package app.ui;

public interface Playable {
    void play();
}
