/*
 * Builds the settings screen from the session state. A registered user sees e-mail, devices,
 * payment methods, the PIN switch and removal, while a guest sees only sign-up. The rows open
 * their screens inside the parent ProfileFragment or hand off to the activity.
 */
package app.ui

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Switch
import android.widget.TextView
import androidx.fragment.app.Fragment
import card.mifare.AppConfig
import helpers.Session
import ru.cyvezo.transport.R
import ru.cyvezo.transport.activity.NewMainActivity
import ru.cyvezo.transport.activity.ProfileFragment
import ru.cyvezo.transport.utils.Settings

/** The profile's settings: e-mail, linked devices, payment methods, the PIN and removing the profile; sign-up for a guest. */
class SettingsFragment : Fragment() {
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.fragment_settings, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        val profile = requireParentFragment() as ProfileFragment
        val activity = requireActivity() as NewMainActivity
        val registered = Session.isRegistered()
        val email = view.findViewById<TextView>(R.id.settingsEmail)
        // With no stored e-mail, the row shows a placeholder text instead.
        email.text = AppConfig.AppConfigStore.getEmail() ?: getString(R.string.profileEmailNone)
        email.setOnClickListener { profile.open(EmailEditFragment()) }
        view.findViewById<View>(R.id.settingsDevices).setOnClickListener { profile.open(DeviceListFragment()) }
        view.findViewById<View>(R.id.settingsPaymethods).setOnClickListener { profile.open(PaymethodListFragment()) }
        val pin = view.findViewById<Switch>(R.id.settingsPin)
        // The saved value is applied before the listener is attached, so setting it here does not
        // trigger a PIN change.
        pin.isChecked = Settings.getBoolean("settings", "pin-enabled", false)
        // Turning the switch on opens the PIN pad instead of storing anything; turning it off
        // disables the PIN at once.
        pin.setOnCheckedChangeListener { _, on -> if (on) activity.goToPinpadFragment(8901, false) else Session.setPinEnabled(false) }
        view.findViewById<View>(R.id.settingsRemove).setOnClickListener { RemoveProfileDialogAction(this)() }
        view.findViewById<View>(R.id.settingsSignup).setOnClickListener { activity.goToSignupFragment(false) }
        // Only the five registered-user rows are toggled here; sign-up is set on its own below,
        // with the opposite visibility.
        for (id in listOf(R.id.settingsEmail, R.id.settingsDevices, R.id.settingsPaymethods, R.id.settingsPin, R.id.settingsRemove)) {
            view.findViewById<View>(id).visibility = if (registered) View.VISIBLE else View.GONE
        }
        view.findViewById<View>(R.id.settingsSignup).visibility = if (registered) View.GONE else View.VISIBLE
    }
}
