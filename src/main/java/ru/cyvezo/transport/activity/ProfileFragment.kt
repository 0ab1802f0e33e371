/*
 * Hosts the profile's screens in a child container. It always starts at, and falls back to, the
 * settings screen, and passes errors, snackbars and keyboard hiding to the main activity. loading
 * and errorScreen are bound in onViewCreated. The show and hide methods must only be called after
 * that, or the lateinit fields throw.
 */
package ru.cyvezo.transport.activity

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import app.ui.SettingsFragment
import ru.cyvezo.transport.R

/**
 * The profile: its settings at the root ([childScreen]) and the sub-screens they open (e-mail, devices, payment
 * methods), with a spinner and an error screen. [showSettings] and [mode] are as the activity passes them; the
 * profile always opens at its settings.
 */
class ProfileFragment(private val showSettings: Boolean = false, private val mode: Int = 1) : Fragment() {
    var childScreen: Fragment? = null
    private lateinit var loading: View
    private lateinit var errorScreen: View

    /**
     * Casts on every read; it throws if the fragment is detached or is hosted by another activity.
     */
    private val host get() = requireActivity() as NewMainActivity

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.fragment_profile, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        loading = view.findViewById(R.id.profileLoading)
        errorScreen = view.findViewById(R.id.profileErrorScreen)
        errorScreen.setOnClickListener { onErrorCleared() }
        host.setToolbarType(host.toolbarWhiteType, null)
        host.setToolbarTitle(getString(R.string.menuProfile))
        // The settings screen opens each time the view is made, so a recreated view starts at the
        // root again.
        navigateBack()
    }

    fun open(screen: Fragment) {
        childFragmentManager.beginTransaction().replace(R.id.profileContent, screen).commit()
    }

    /** Back to the settings at the root. */
    fun navigateBack() {
        // Each call makes a new settings screen and replaces whatever child is shown.
        open(SettingsFragment().also { childScreen = it })
    }

    fun showLoading() {
        loading.visibility = View.VISIBLE
    }

    fun hideLoading() {
        loading.visibility = View.GONE
    }

    fun showErrorScreen() {
        errorScreen.visibility = View.VISIBLE
    }

    fun onErrorCleared() {
        errorScreen.visibility = View.GONE
        navigateBack()
    }

    /**
     * A Throwable that is not an Exception is wrapped so the activity's handler can take it.
     */
    fun showError(error: Throwable) = host.handleError(error as? Exception ?: Exception(error))

    fun showSnackbar(message: String) = host.showSnackbar(0, message)

    fun onEditSuccess() {
        navigateBack()
        showSnackbar(getString(R.string.profileEmailSaved))
    }

    /** Once the e-mail is on its way: the keyboard goes away. */
    suspend fun afterEmailSaved() = host.prepareTransition()
}
