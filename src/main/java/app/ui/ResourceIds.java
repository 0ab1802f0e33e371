/*
 * Holds one static, mutable int shared across the app; the class cannot be instantiated.
 */
package app.ui;

public final class ResourceIds {
    public static int currentId;

    private ResourceIds() {
    }
}
