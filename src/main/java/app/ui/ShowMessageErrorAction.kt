/*
 * Shows or clears the feedback message field's error text, enabling error display only while the
 * text is set.
 */
package app.ui

import ru.cyvezo.transport.R

class ShowMessageErrorAction(
    private val owner: FeedbackFragment,
    private val show: Boolean
) {
    operator fun invoke() {
        owner.messageInputLayout.error = if (show) {
            owner.getString(R.string.feedbackMessageError)
        } else null
        owner.messageInputLayout.isErrorEnabled = show
    }
}
