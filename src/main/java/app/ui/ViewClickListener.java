package app.ui;

import android.view.View;
import ru.cyvezo.transport.activity.NewMainActivity;
import ru.cyvezo.transport.activity.TransportCardFragment;

/**
 * mode is fixed at construction. 0 takes the first branch, and every other value takes the
 * default.
 */
public final class ViewClickListener implements View.OnClickListener {

    public final int mode;
    private final CardNumberFragment fragment;

    public ViewClickListener(final int mode) {
        super();

        this.mode = mode;
        this.fragment = null;
    }

    /** The card number screen's icons and button: 0 clears the field (or, empty, scans a card), 1 and 2 check the number. */
    public ViewClickListener(final CardNumberFragment fragment, final int mode) {
        this.mode = mode;
        this.fragment = fragment;
    }

    // Both branches only read a static value; nothing else happens on click.
    @Override
    public void onClick(final View view) {
        if (fragment != null) {
            if (mode != 0) {
                fragment.getCardNumberViewModel().checkNumber();
            } else if (fragment.getCardNumberEditText().length() > 0) {
                fragment.getCardNumberEditText().setText("");
            } else {
                ((TransportCardFragment) fragment.requireParentFragment()).setScanEnabled(true);
                ((NewMainActivity) fragment.requireActivity()).openScanner();
            }
            return;
        }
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
