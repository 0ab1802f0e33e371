package app.ui;

import android.view.View;

/**
 * mode is fixed at construction. 0 takes the first branch, and every other value takes the
 * default.
 */
public final class ViewClickListener implements View.OnClickListener {

    public final int mode;

    public ViewClickListener(final int mode) {
        super();

        this.mode = mode;
    }

    // Both branches only read a static value; nothing else happens on click.
    @Override
    public void onClick(final View view) {
        switch (mode) {
            case 0:
                final String tag = LogTags.TAG;
                break;
            default:
                final int id = ResourceIds.currentId;
                break;
        }
    }

}
