/*
 * Declares setupScreen(), which HiltScreenSetupFragment calls on its component once.
 */
package app.ui;

public interface ScreenSetup {
    void setupScreen();
}
