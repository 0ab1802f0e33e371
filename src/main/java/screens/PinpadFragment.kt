/*
 * Collects a four-digit PIN from an on-screen keypad and, depending on action, either stores its
 * hash or checks it against the stored one. onViewCreated builds the keys and the dot row, and
 * each key press updates enteredPin and redraws the dots. The fourth digit settles the entry: a
 * match or a newly set PIN leads through close to the next screen, while a mismatch clears the
 * entry and shows a snackbar.
 */
package screens

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.GridLayout
import android.widget.TextView
import androidx.fragment.app.Fragment
import card.mifare.toHex
import helpers.Session
import java.security.MessageDigest
import ru.cyvezo.transport.R
import ru.cyvezo.transport.activity.NewMainActivity
import ru.cyvezo.transport.utils.Settings

/**
 * The PIN pad for [action]: 8900 asks for the PIN before the main screens, 8901 sets it from the profile, 8903 sets
 * it after sign-up. Four digits make a PIN; it is kept as its SHA-256.
 */
class PinpadFragment(val action: Int = 8900, private val animateScan: Boolean = false) : Fragment() {
    var enteredPin = ""
    private lateinit var dots: TextView

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.fragment_pinpad, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        (requireActivity() as NewMainActivity).setBottomNavigationVisible(false)
        view.findViewById<TextView>(R.id.pinTitle).setText(if (action == 8900) R.string.pinTitleEnter else R.string.pinTitleSet)
        dots = view.findViewById(R.id.pinDots)
        val keys = view.findViewById<GridLayout>(R.id.pinKeys)
        // This string lays out eleven keys in grid order: the digits 1 to 9, then the erase key,
        // then 0.
        for (key in "123456789⌫0") {
            keys.addView(Button(requireContext()).apply {
                text = key.toString()
                setOnClickListener { press(key) }
            })
        }
        updatePinView()
    }

    private fun press(key: Char) {
        // Erasing an empty entry leaves it empty, because dropLast on an empty string returns an
        // empty string.
        enteredPin = if (key == '⌫') enteredPin.dropLast(1) else enteredPin + key
        updatePinView()
        // Fewer than four digits settle nothing. For example, after the presses 1, 2, 3, 4, the
        // text "1234" is hashed and acted on.
        if (enteredPin.length < 4) return
        // The hash of the digits' bytes is kept as hex text, so a stored value only matches one
        // written by this same line.
        val hash = MessageDigest.getInstance("SHA-256").digest(enteredPin.toByteArray()).toHex()
        // Every action other than 8900 overwrites the stored hash and enables the PIN, not just
        // 8901 and 8903.
        if (action != 8900) {
            Settings.putString("settings", "pin", hash)
            Session.setPinEnabled(true)
            close()
        } else if (hash == Settings.getString("settings", "pin")) {
            close()
        } else {
            enteredPin = ""
            updatePinView()
            (requireActivity() as NewMainActivity).showSnackbar(0, getString(R.string.pinWrong))
        }
    }

    fun updatePinView() {
        // Filled dots show the typed digits and hollow dots the rest; two digits show two filled
        // and two hollow.
        dots.text = "●".repeat(enteredPin.length) + "○".repeat(4 - enteredPin.length)
    }

    /** Leaves the pad, out of sight first: back to the profile after 8901, else on to the main screens. */
    fun close() {
        val activity = requireActivity() as NewMainActivity
        view?.visibility = View.GONE
        if (action == 8901) activity.goToProfileFragment(false) else activity.goToMain()
    }
}
