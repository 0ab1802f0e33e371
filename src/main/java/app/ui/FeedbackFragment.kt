/*
 * Feedback form. onViewCreated wires the photo and send buttons, then loads the subject list into
 * the spinner from ProfileRepository. The photo button only sets photoRequested and asks the
 * activity to pick a photo. The activity later hands the bytes back through onPhotoSelected. send
 * checks the message, builds a body from the chosen subject, the message, the stored email and the
 * Base64 photo, and posts it between the activity's loading start and end. On success it shows a
 * snackbar and leaves through navigateBack.
 */
package app.ui

import android.os.Bundle
import android.util.Base64
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.Spinner
import android.widget.TextView
import androidx.lifecycle.lifecycleScope
import card.mifare.AppConfig
import com.google.android.material.textfield.TextInputLayout
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.launch
import ru.cyvezo.transport.R
import ru.cyvezo.transport.activity.NewMainActivity
import ru.cyvezo.transport.api.models.feedback.FeedbackRequestBody
import ru.cyvezo.transport.api.models.feedback.FeedbackSubject
import ru.cyvezo.transport.fragment.ProfileRepository

/**
 * The feedback form: a subject, the message (not blank, or the error shows under it) and a photo that the activity
 * picks from the gallery or the camera; [isSupport] when it was opened from the support screen, where Back returns.
 */
class FeedbackFragment(private val isSupport: Boolean = false) : HiltFeedbackFragment() {
    /**
     * Set when the picker is requested. Nothing in this class clears it again.
     */
    var photoRequested = false
    lateinit var messageInputLayout: TextInputLayout
    private lateinit var subject: Spinner
    private lateinit var photoText: TextView
    /**
     * Kept in spinner order so that send can map the selected position back to a subject id.
     */
    private var subjects = emptyList<FeedbackSubject>()
    /**
     * Null until a photo arrives. Each later delivery replaces the earlier one.
     */
    private var photo: ByteArray? = null
    private val repository = ProfileRepository()

    private val host get() = requireActivity() as NewMainActivity

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.fragment_feedback, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        messageInputLayout = view.findViewById(R.id.messageInputLayout)
        subject = view.findViewById(R.id.feedbackSubject)
        photoText = view.findViewById(R.id.feedbackPhotoText)
        view.findViewById<View>(R.id.feedbackPhoto).setOnClickListener {
            photoRequested = true
            host.pickFeedbackPhoto()
        }
        view.findViewById<View>(R.id.feedbackSend).setOnClickListener { send() }
        viewLifecycleOwner.lifecycleScope.launch {
            try {
                subjects = repository.feedbackSubjects()
                subject.adapter = ArrayAdapter(requireContext(), android.R.layout.simple_spinner_item, subjects.map { it.name })
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                host.handleError(e)
            }
        }
    }

    fun onPhotoSelected(photo: ByteArray) {
        this.photo = photo
        // The size is in whole KiB by integer division. For example, 1500 bytes shows as 1 and 900
        // bytes as 0.
        photoText.text = getString(R.string.feedbackPhotoAttached, photo.size / 1024)
        photoText.visibility = View.VISIBLE
    }

    private fun send() {
        val message = messageInputLayout.editText!!.text.toString()
        // The action receives the blank result for both outcomes. Only a non-blank message goes
        // past the next line.
        ShowMessageErrorAction(this, message.isBlank())()
        // Blank includes whitespace-only text, so a message of three spaces is not sent.
        if (message.isBlank()) return
        // The activity is captured at tap time, so the coroutine below uses that instance
        // throughout.
        val activity = host
        // When no subjects are loaded or nothing is selected (position -1), getOrNull yields null
        // and the id falls back to 0. NO_WRAP keeps the Base64 photo text on a single line.
        val body = FeedbackRequestBody(subjects.getOrNull(subject.selectedItemPosition)?.id ?: 0, message,
            AppConfig.AppConfigStore.getEmail(), photo?.let { Base64.encodeToString(it, Base64.NO_WRAP) })
        viewLifecycleOwner.lifecycleScope.launch {
            activity.loadingStart()
            try {
                repository.sendFeedback(body)
                activity.showSnackbar(0, getString(R.string.feedbackSent))
                // Navigation happens only after the send returns without throwing.
                navigateBack()
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                activity.handleError(e)
            } finally {
                // The finally block ends loading after success, failure and cancellation alike,
                // matching loadingStart above.
                activity.loadingEnd()
            }
        }
    }

    fun navigateBack() {
        // A form opened from support returns there. Every other form goes home.
        if (isSupport) host.goToSupportFragment() else host.goHome()
    }
}
