/*
 * Starts the main activity as the launcher would and walks the account features against a stub
 * backend server: splash and location request, sign-up with its PIN, the PIN check on the next
 * start, profile email, linked devices, payment methods, feedback, error snackbars, the review
 * prompt, push actions and NFC foreground dispatch. start() sets the API URL, grants location and
 * picks the user before launching, then waits for the bottom tabs. Every activity is built through
 * launch() or added to started, so tearDown can end them all. Helpers find dialogs by their
 * message, press their positive button and drain the main looper, and online() makes the active
 * network report a validated internet connection.
 */
package ru.cyvezo.transport.activity

import alerts.AppSnackbar
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ListView
import androidx.fragment.app.Fragment
import app.ui.DeviceListFragment
import app.ui.FeedbackFragment
import app.ui.EmailEditFragment
import app.ui.PaymethodListFragment
import card.mifare.AppConfig
import com.google.android.play.core.review.testing.FakeReviewManager
import errors.ApiException
import helpers.Session
import org.junit.After
import org.junit.Before
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import androidx.appcompat.app.AlertDialog
import android.widget.TextView
import org.robolectric.shadows.ShadowNetworkCapabilities
import ru.cyvezo.transport.R
import ru.cyvezo.transport.fragment.waitFor
import ru.cyvezo.transport.utils.Settings
import ru.cyvezo.transport.utils.SettingsKeys
import screens.PinpadFragment
import screens.SignupFragment
import stubs.backend.BackendServer

/**
 * The two permissions the first launch requests. The permission test checks them in this order.
 */
private val LOCATION = arrayOf("android.permission.ACCESS_FINE_LOCATION", "android.permission.ACCESS_COARSE_LOCATION")

/** The account jobs as the launcher starts the app: splash, sign-up, PIN, profile, feedback, errors, review prompt. */
@RunWith(RobolectricTestRunner::class)
class AccountJobsTest {
    private val server = BackendServer().start()
    private val app = RuntimeEnvironment.getApplication()
    // Every activity built by the test, including second launches, so that tearDown can end each
    // one.
    private val started = mutableListOf<ActivityController<NewMainActivity>>()

    @Before
    fun setUp() {
        // Clears any snackbar left over from an earlier test, so that message checks see only this
        // test's snackbars.
        AppSnackbar.instance = null
    }

    @After
    fun tearDown() {
        // Activities end with their test, so that their work does not run on into the next one.
        started.forEach { runCatching { it.pause() }; runCatching { it.stop().destroy() } }
        server.close()
        System.clearProperty("transport.api.url")
    }

    /** Starts the app for user [userId] and waits for the main tabs. */
    private fun start(userId: Int = 7, intent: Intent? = null): NewMainActivity {
        // Set before launch, because the splash's session call reads it.
        System.setProperty("transport.api.url", server.url)
        shadowOf(app).grantPermissions(*LOCATION)
        // 0 leaves the user unsigned, which the sign-up test relies on. The default, 7, is a
        // signed-in account.
        AppConfig.userId = userId
        val activity = launch(intent)
        // The tabs are visible and populated only after the splash has handed over.
        waitFor { activity.navigation.menu.size() > 0 && activity.navigation.visibility == View.VISIBLE }
        return activity
    }

    // The controller joins started before setup(), so tearDown ends it even if setup throws.
    private fun launch(intent: Intent? = null) = Robolectric.buildActivity(NewMainActivity::class.java, intent).also { started += it }.setup().get()

    // Until this runs, the app treats the device as offline. That is why error 8 shows the
    // connection message before the call and its own message after it.
    private fun online() {
        val manager = app.getSystemService(ConnectivityManager::class.java)
        val capabilities = ShadowNetworkCapabilities.newInstance()
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
        shadowOf(manager).setNetworkCapabilities(manager.activeNetwork, capabilities)
    }

    private fun <T : View> Fragment.view(id: Int): T = requireView().findViewById(id)

    // Runs the main-looper tasks that are due now, without advancing the clock.
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** The shown dialog that asks [message], if any. */
    private fun dialog(message: Int) = ShadowDialog.getShownDialogs().filterIsInstance<AlertDialog>()
        .lastOrNull { it.isShowing && it.findViewById<TextView>(android.R.id.message)?.text == app.getString(message) }

    private fun confirm(message: Int) {
        // The idle lets the button's result run before the caller goes on.
        dialog(message)!!.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
    }

    @Test
    fun coldStartShowsTheSplashThenTheMainTabsWithTheRegionAndASession() {
        System.setProperty("transport.api.url", server.url)
        shadowOf(app).grantPermissions(*LOCATION)
        val activity = launch()
        waitFor { activity.navigation.visibility == View.VISIBLE && activity.navigation.menu.size() > 0 }
        // The splash must be removed once the tabs show, and the session must no longer count as a
        // first launch.
        assertFalse(activity.splashFragment!!.isAdded)
        assertTrue(activity.homeFragment!!.isVisible)
        assertEquals("Калужская область", activity.regionMapViewModel.regionName.value)
        assertFalse(Session.firstLaunch)
    }

    /** The user leaves while the splash's session call is still open: the call ends with the screen, with no error. */
    @Test
    fun leavingTheSplashWhileItsSessionIsAskedIsNoError() {
        System.setProperty("transport.api.url", server.url)
        val controller = Robolectric.buildActivity(NewMainActivity::class.java).setup()
        // The permission request marks the point where the splash waits for the user's answer.
        waitFor { shadowOf(controller.get()).lastRequestedPermission != null }
        // Port 0 binds a free local port. Nothing reads from it, so the session call made after
        // the answer stays open.
        java.net.ServerSocket(0).use { silent ->
            System.setProperty("transport.api.url", "http://127.0.0.1:${silent.localPort}/")
            val errors = mutableListOf<Throwable>()
            // Uncaught exceptions on the test thread are collected instead of failing at once. The
            // finally block removes the handler even if a step throws.
            Thread.currentThread().setUncaughtExceptionHandler { _, e -> errors += e }
            try {
                // Both permissions are refused (-1 is PERMISSION_DENIED). The splash goes on and
                // asks for the session from the silent port.
                controller.get().onRequestPermissionsResult(5309, LOCATION, intArrayOf(-1, -1))
                idle()
                // The activity ends while that call is still open. Any error from the call ending
                // must not reach the handler.
                controller.pause().stop().destroy()
                idle()
            } finally {
                Thread.currentThread().uncaughtExceptionHandler = null
            }
            assertEquals(listOf<Throwable>(), errors)
        }
    }

    @Test
    fun theFirstLaunchAsksForLocationAndGoesOnAfterTheAnswer() {
        System.setProperty("transport.api.url", server.url)
        val activity = launch()
        waitFor { shadowOf(activity).lastRequestedPermission != null }
        assertEquals(LOCATION.toList(), shadowOf(activity).lastRequestedPermission.requestedPermissions.toList())
        // The app goes on to the tabs even after a refusal.
        activity.onRequestPermissionsResult(5309, LOCATION, intArrayOf(-1, -1))
        waitFor { activity.navigation.visibility == View.VISIBLE && activity.navigation.menu.size() > 0 }
    }

    @Test
    fun aPinSetAtSignUpFromTheCardTabIsAskedAtTheNextStart() {
        val activity = start(userId = 0)
        // With user 0, opening the Card tab shows the registration snackbar, and its action opens
        // sign-up.
        activity.navigation.selectedItemId = activity.cardMenuId
        waitFor { AppSnackbar.instance?.fragment?.isVisible == true }
        assertEquals(activity.getString(R.string.snackbarRegistrationMessage), AppSnackbar.message)
        AppSnackbar.instance!!.fragment!!.requireView().findViewById<Button>(R.id.snackbarAction).performClick()
        idle()
        val signup = activity.signupFragment!!
        signup.view<EditText>(R.id.signupEmail).setText("new.rider@example.com")
        signup.view<Button>(R.id.signupSend).performClick()
        waitFor { signup.view<View>(R.id.signupCode).visibility == View.VISIBLE }
        // The server rejects 1111, which must show an error on the code field. Then 2468 is
        // accepted.
        signup.view<EditText>(R.id.signupCode).setText("1111")
        signup.view<Button>(R.id.signupConfirm).performClick()
        waitFor { signup.view<EditText>(R.id.signupCode).error != null }
        signup.view<EditText>(R.id.signupCode).setText("2468")
        signup.view<Button>(R.id.signupConfirm).performClick()
        // After sign-up, the PIN pad opens to set a PIN, and the session counts as registered.
        waitFor { activity.pinpadFragment?.isVisible == true }
        assertEquals(8903, activity.pinpadFragment!!.action)
        assertTrue(Session.isRegistered())
        enterPin(activity.pinpadFragment!!, "1234")
        waitFor { activity.navigation.visibility == View.VISIBLE }

        // A second launch of the same process must ask for the PIN. 1111 is refused with the
        // wrong-PIN snackbar, and 1234, the PIN set above, opens the tabs.
        val next = launch()
        waitFor { next.pinpadFragment?.isVisible == true }
        enterPin(next.pinpadFragment!!, "1111")
        assertEquals(next.getString(R.string.pinWrong), AppSnackbar.message)
        enterPin(next.pinpadFragment!!, "1234")
        waitFor { next.navigation.visibility == View.VISIBLE && next.navigation.menu.size() > 0 }
    }

    private fun enterPin(pad: PinpadFragment, pin: String) {
        val keys = pad.view<android.widget.GridLayout>(R.id.pinKeys)
        // For each digit, clicks the key button whose label is that digit. first() throws if the
        // pad has no such key.
        for (digit in pin) (0 until keys.childCount).map { keys.getChildAt(it) as Button }.first { it.text == digit.toString() }.performClick()
        idle()
    }

    @Test
    fun theProfileSavesTheEmailAndRefusesOneOfAnotherAccount() {
        val activity = start()
        // A second user already owns this email, so saving it must fail.
        server.data["users"].asJsonArray.add(com.google.gson.JsonParser.parseString("""{"id": 8, "email": "taken@example.com"}"""))
        activity.goToProfileFragment(false)
        idle()
        val profile = activity.profileFragment!!
        profile.childScreen!!.view<View>(R.id.settingsEmail).performClick()
        idle()
        val email = profile.childFragmentManager.fragments.single() as EmailEditFragment
        // The field is filled with the current email before editing starts.
        waitFor { email.editEmail.text.toString() == "rider@example.com" }
        online()
        email.editEmail.setText("taken@example.com")
        email.buttonNext.performClick()
        waitFor { AppSnackbar.message == activity.getString(R.string.snackbarErrorEmailBusy) }
        email.editEmail.setText("me@example.com")
        email.buttonNext.performClick()
        // Success returns to the profile's main screen. The new email is saved both locally and on
        // the server's first user.
        waitFor { profile.childScreen!!.isVisible }
        assertEquals("me@example.com", AppConfig.AppConfigStore.getEmail())
        assertEquals("me@example.com", server.data["users"].asJsonArray[0].asJsonObject["email"].asString)
    }

    @Test
    fun linkedDevicesMarkThisPhoneAndARemovedOneLeavesTheList() {
        val activity = start()
        activity.goToProfileFragment(false)
        idle()
        val profile = activity.profileFragment!!
        profile.childScreen!!.view<View>(R.id.settingsDevices).performClick()
        idle()
        val devices = profile.childFragmentManager.fragments.single() as DeviceListFragment
        waitFor { devices.adapter.count == 2 }
        // The list holds the server's device and this phone, and the adapter marks this phone as
        // current.
        assertEquals(listOf("device-1", AppConfig.currentDeviceId), devices.adapter.items.map { it.id })
        assertEquals(AppConfig.currentDeviceId, devices.adapter.currentDeviceId)
        // A tap on the first device asks to remove it. Confirming leaves one device.
        devices.view<ListView>(R.id.accountList).performItemClick(null, 0, 0)
        confirm(R.string.profileRemoveDevice)
        waitFor { devices.adapter.count == 1 }
    }

    @Test
    fun linkedDevicesLoadedWithNoConnectionShowTheConnectionMessage() {
        val activity = start()
        activity.goToProfileFragment(false)
        idle()
        // The server goes offline only after the profile has opened, so the device list load is
        // the call that fails.
        server.offline = true
        activity.profileFragment!!.childScreen!!.view<View>(R.id.settingsDevices).performClick()
        waitFor { AppSnackbar.message == activity.getString(R.string.snackbarErrorConnection) }
    }

    @Test
    fun paymentMethodsCheckTheFirstWhenNoneIsSavedAndARemovedOneLeaves() {
        val activity = start()
        activity.goToProfileFragment(false)
        idle()
        val profile = activity.profileFragment!!
        profile.childScreen!!.view<View>(R.id.settingsPaymethods).performClick()
        idle()
        val methods = profile.childFragmentManager.fragments.single() as PaymethodListFragment
        waitFor { methods.adapter.count == 2 }
        // No method was saved, so the first one is checked and stored under "paymethod" in the
        // regional settings.
        assertEquals("card-4242", methods.adapter.selectedId)
        assertEquals("card-4242", Settings.getString(SettingsKeys.getRegionalSettingsGroupName(AppConfig.region), "paymethod"))
        methods.view<ListView>(R.id.accountList).performItemLongClick(0)
        confirm(R.string.profileRemovePaymethod)
        waitFor { methods.adapter.items.map { it.id } == listOf("sbp") }
    }

    // Calls the long-click listener directly, with no view and an id of 0.
    private fun ListView.performItemLongClick(position: Int) = onItemLongClickListener.onItemLongClick(this, null, position, 0)

    @Test
    fun feedbackWithABlankMessageShowsTheErrorUnderTheFieldAndAGoodOneIsSentWithItsPhoto() {
        val activity = start()
        activity.goToFeedbackFragment(false)
        idle()
        val feedback = activity.feedbackFragment!!
        // A blank message is refused at once, with the error shown under the field.
        feedback.view<Button>(R.id.feedbackSend).performClick()
        assertEquals(activity.getString(R.string.feedbackMessageError), feedback.messageInputLayout.error)
        feedback.messageInputLayout.editText!!.setText("The map is slow")
        // A 2048-byte photo, every byte 7, is attached before sending.
        feedback.onPhotoSelected(ByteArray(2048) { 7 })
        // Sending waits until the subject list has both of its entries.
        waitFor { feedback.view<android.widget.Spinner>(R.id.feedbackSubject).count == 2 }
        feedback.view<Button>(R.id.feedbackSend).performClick()
        waitFor { server.feedback.isNotEmpty() }
        assertNull(feedback.messageInputLayout.error)
        assertEquals("The map is slow", server.feedback[0]["message"].asString)
        // The server receives the photo as Base64, decoded here with flag 0 (DEFAULT). It must
        // come back as all 2048 bytes.
        assertEquals(2048, android.util.Base64.decode(server.feedback[0]["photo"].asString, 0).size)
    }

    @Test
    fun errorsShowTheirSnackbarByCode() {
        val activity = start()
        // Offline, code 8 shows the connection message. Online, it shows its own message, and code
        // 42 falls back to the generic one.
        activity.handleError(ApiException(8))
        assertEquals(activity.getString(R.string.snackbarErrorConnection), AppSnackbar.message)
        online()
        activity.handleError(ApiException(8))
        assertEquals(activity.getString(R.string.snackbarError008), AppSnackbar.message)
        activity.handleError(ApiException(42))
        assertEquals(activity.getString(R.string.snackbarErrorException), AppSnackbar.message)
        val splash = activity.splashFragment
        // Code 4 signs the user out, setting the id to 0, and puts up a new splash.
        activity.handleError(ApiException(4))
        assertEquals(0, AppConfig.userId)
        assertTrue(activity.splashFragment !== splash)
    }

    @Test
    fun theReviewPromptNeedsThreeWritesAndTwentyThreeDaysAndYesStartsTheReview() {
        val activity = start()
        online()
        // The success-writing counter is marked as used, and a fake review manager replaces the
        // real one.
        helpers.AppHelpers.writeCounted = true
        activity.reviewManager = FakeReviewManager(activity)
        val prefs = app.getSharedPreferences("review_status", Context.MODE_PRIVATE)
        // A count of 2 is too few. A count of 3 with the last question 22 days ago (22 ×
        // 86,400,000 ms) is too soon. At 23 days the prompt shows.
        prefs.edit().putInt("success-writing-count", 2).commit()
        activity.showReviewDialogIfNeeded()
        assertNull(dialog(R.string.reviewDialogMessage))
        prefs.edit().putInt("success-writing-count", 3).putLong("question-last-time", System.currentTimeMillis() - 22L * 86_400_000).commit()
        activity.showReviewDialogIfNeeded()
        assertNull(dialog(R.string.reviewDialogMessage))
        prefs.edit().putLong("question-last-time", System.currentTimeMillis() - 23L * 86_400_000).commit()
        activity.showReviewDialogIfNeeded()
        confirm(R.string.reviewDialogMessage)
        // Confirming the prompt records that the review was viewed.
        assertTrue(prefs.getBoolean("viewed-before", false))
    }

    @Test
    fun aPinActionFromAPushSkipsTheSplashAndOpensTheProfile() {
        // A PIN pad action in the launch intent skips the splash and goes straight to the profile.
        val activity = start(intent = Intent(app, NewMainActivity::class.java).putExtra("PINPad_action", 8901))
        assertNull(activity.splashFragment)
        waitFor { activity.profileFragment?.isVisible == true }
    }

    @Test
    fun nfcIsTakenInTheForegroundAndReleasedOnPause() {
        // Must precede getDefaultAdapter, which returns null without the NFC feature.
        shadowOf(app.packageManager).setSystemFeature(android.content.pm.PackageManager.FEATURE_NFC, true)
        val adapter = android.nfc.NfcAdapter.getDefaultAdapter(app)
        shadowOf(adapter).setEnabled(true)
        val controller = Robolectric.buildActivity(NewMainActivity::class.java).setup().also { started += it }
        // After setup the activity holds NFC foreground dispatch, and the settings record that NFC
        // is available. Pausing hands dispatch back.
        assertEquals(controller.get(), shadowOf(adapter).enabledActivity)
        assertTrue(Settings.getBoolean("settings", "nfc_available", false))
        controller.pause()
        assertEquals(controller.get(), shadowOf(adapter).disabledActivity)
    }
}
