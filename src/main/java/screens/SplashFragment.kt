/*
 * Runs the start sequence. It loads the region and services when the shared view models lack them,
 * and waits until neither is loading. It then asks for location permissions on a first launch,
 * opens a session, and hands over to the PIN pad or to the main screens. The permission result and
 * the update-screen result both lead to openSession. The asked and opening flags keep each step to
 * one run, even though several callbacks can trigger it.
 */
package screens

import android.content.pm.PackageManager
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import androidx.lifecycle.lifecycleScope
import card.helpers.SessionHelper
import errors.ApiException
import helpers.Session
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.launch
import ru.cyvezo.transport.R
import ru.cyvezo.transport.activity.NewMainActivity
import ru.cyvezo.transport.api.helpers.ApiClient
import ru.cyvezo.transport.fragment.RegionMapViewModel
import ru.cyvezo.transport.fragment.ServicesViewModel
import ru.cyvezo.transport.utils.Settings

/**
 * The start screen in the coloured frame: the region and its services (the tabs are built from them), the first
 * permissions (asked on the first launch) and the session, then the main screens, or the PIN pad when the user set a
 * PIN. It fades out of sight before it hands over.
 */
class SplashFragment : Fragment() {
    private val regionModel: RegionMapViewModel by activityViewModels()
    private val servicesModel: ServicesViewModel by activityViewModels()
    /**
     * This is set on the first askPermissions call, so later loading changes never ask again.
     */
    private var asked = false
    /**
     * This is set when openSession starts, so any later permission or update result is ignored.
     */
    private var opening = false

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.fragment_splash, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // The view starts transparent and fades in over 300 ms.
        view.alpha = 0f
        view.animate().alpha(1f).setDuration(300).start()
        // Data the activity-scoped models already hold is reused, not loaded again.
        if (regionModel.regionName.value.isNullOrEmpty()) regionModel.loadRegion()
        if (servicesModel.services.value.isNullOrEmpty()) servicesModel.loadServices()
        // The region's isLoading must be exactly false, while services only need to not be true,
        // so a null services state counts as done. One lambda observes both models, so whichever
        // finishes last triggers the ask.
        val loaded = { _: Boolean -> if (regionModel.isLoading.value == false && servicesModel.isLoading.value != true && !asked) askPermissions() }
        regionModel.isLoading.observe(viewLifecycleOwner, loaded)
        servicesModel.isLoading.observe(viewLifecycleOwner, loaded)
    }

    private fun askPermissions() {
        asked = true
        // Only the permissions not yet granted are requested.
        val missing = PERMISSIONS.filter { ContextCompat.checkSelfPermission(requireContext(), it) != PackageManager.PERMISSION_GRANTED }
        // After the first launch, or when nothing is missing, no prompt appears and the session
        // opens directly.
        if (Session.firstLaunch && missing.isNotEmpty()) {
            ActivityCompat.requestPermissions(requireActivity(), missing.toTypedArray(), requestCode())
        } else {
            openSession()
        }
    }

    @Deprecated("The activity hands on the results while the splash is shown")
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) = openSession()

    /** The result of the store's update screen: the start goes on either way. */
    fun onUpdateResult(resultCode: Int) = openSession()

    private fun openSession() {
        // A second call, or a call once the view is gone, returns at once.
        if (opening || view == null) return
        opening = true
        val activity = requireActivity() as NewMainActivity
        viewLifecycleOwner.lifecycleScope.launch {
            // Any failure other than cancellation becomes status -2, which is then reported like a
            // server status.
            val status = try {
                SessionHelper(ApiClient.apiService()).ensureSession(true).status
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                -2
            }
            // A failed session is reported, but the start goes on.
            if (status != 0) activity.handleError(ApiException(status))
            // If the activity's splashFragment is no longer this instance, nothing is handed over.
            if (activity.splashFragment !== this@SplashFragment) return@launch
            // The PIN pad opens only for a registered user whose pin-enabled setting is true; the
            // setting defaults to false.
            val pinEnabled = Session.isRegistered() && Settings.getBoolean("settings", "pin-enabled", false)
            // Navigation waits for the 300 ms fade-out, and view?. is used because the view may be
            // gone by then.
            requireView().animate().alpha(0f).setDuration(300).withEndAction {
                view?.visibility = View.GONE
                if (pinEnabled) activity.goToPinpadFragment(8900, false) else activity.goToMain()
            }.start()
        }
    }

    companion object {
        private val PERMISSIONS = listOf("android.permission.ACCESS_FINE_LOCATION", "android.permission.ACCESS_COARSE_LOCATION")

        fun requestCode() = 5309
    }
}
