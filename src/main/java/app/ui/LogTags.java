/*
 * Holds one constant tag for log output; the private constructor keeps the class from being
 * instantiated.
 */
package app.ui;

public final class LogTags {
    public static final String TAG = "transport";

    private LogTags() {
    }
}
