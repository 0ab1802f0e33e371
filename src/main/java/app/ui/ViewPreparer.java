/*
 * Declares prepareView(), which HiltViewPreparingFragment calls on its component once.
 */
package app.ui;

public interface ViewPreparer {
    void prepareView();
}
