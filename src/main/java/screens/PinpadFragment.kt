package screens

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import ru.cyvezo.transport.R

/** The PIN pad for [action] (8900 enter the PIN, 8901 set it, 8903 set it after sign-up). */
class PinpadFragment(val action: Int = 8900, private val animateScan: Boolean = false) : Fragment() {
    var enteredPin = ""

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.fragment_screen, container, false)

    fun updatePinView() {
    }

    fun close() {
    }
}
