package app.ui

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import ru.cyvezo.transport.R

/** The feedback form; [isSupport] when it was opened from the support screen. */
class FeedbackFragment(private val isSupport: Boolean = false) : Fragment() {
    var photoRequested = false

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.fragment_screen, container, false)

    fun onPhotoSelected(photo: ByteArray) {
    }

    fun navigateBack() {
    }
}
