/*
 * Declares one no-argument close method that returns nothing to callers.
 */
package app.ui;

public interface Closeable {
    void close();
}
