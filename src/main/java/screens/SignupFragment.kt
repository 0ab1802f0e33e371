/*
 * Runs a two-step e-mail sign-up. sendCode checks the address and asks the server to mail a code,
 * then reveals the code field and the confirm button. confirm sends the address and code, stores
 * the returned user id, public key and e-mail, and opens a session before moving on. Both steps
 * run through call, which wraps them in the loading indicator and sends each failure either to the
 * code field or to the activity's error handler. navigateBack undoes the code step before it
 * leaves the screen.
 */
package screens

import android.os.Bundle
import android.util.Patterns
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import card.helpers.SessionHelper
import card.mifare.AppConfig
import errors.ApiException
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.launch
import ru.cyvezo.transport.R
import ru.cyvezo.transport.activity.NewMainActivity
import ru.cyvezo.transport.api.helpers.ApiClient
import ru.cyvezo.transport.api.models.session.SignupConfirmRequestBody
import ru.cyvezo.transport.api.models.session.SignupRequestBody
import ru.cyvezo.transport.fragment.content
import ru.cyvezo.transport.utils.Settings

/**
 * Sign-up and log-in by e-mail: the server mails a code, and confirming it opens the account on this phone. When a
 * card screen asked for the account ([requestCard]), the user then sets a PIN; otherwise the main screens open.
 */
class SignupFragment(private val requestCard: Boolean = false) : Fragment() {
    var childScreen: Fragment? = null
    private lateinit var email: EditText
    private lateinit var code: EditText
    /**
     * The code field and confirm button are shown together once the code is sent, and hidden
     * together on Back.
     */
    private lateinit var codeStep: List<View>

    private val host get() = requireActivity() as NewMainActivity

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.fragment_signup, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        email = view.findViewById(R.id.signupEmail)
        code = view.findViewById(R.id.signupCode)
        codeStep = listOf<View>(code, view.findViewById(R.id.signupConfirm))
        view.findViewById<View>(R.id.signupSend).setOnClickListener { sendCode() }
        view.findViewById<View>(R.id.signupConfirm).setOnClickListener { confirm() }
        host.setBottomNavigationVisible(false)
    }

    private fun sendCode() {
        val address = email.text.toString().trim()
        // Surrounding spaces are trimmed first. An address that fails the platform's e-mail
        // pattern is marked on the field and no request is made.
        if (!Patterns.EMAIL_ADDRESS.matcher(address).matches()) {
            email.error = getString(R.string.signupErrorEmail)
            return
        }
        call {
            // If this request throws, the next line never runs and the code step stays hidden.
            ApiClient.apiService().signUp(AppConfig.region, SignupRequestBody(address)).content { it.status }
            codeStep.forEach { it.visibility = View.VISIBLE }
        }
    }

    private fun confirm() {
        // The e-mail field is read again here, so an address edited after the code was sent is the
        // one confirmed.
        val address = email.text.toString().trim()
        call {
            val api = ApiClient.apiService()
            val reply = api.confirmSignup(AppConfig.region, SignupConfirmRequestBody(address, code.text.toString())).content { it.status }
            // The user id, key and e-mail are stored before the session is opened, and stay stored
            // if the session step fails.
            AppConfig.userId = reply.userId
            Settings.putString("settings", "public-key", reply.publicKey)
            Settings.putString("settings", "email", address)
            val session = SessionHelper(api).ensureSession(true)
            // A session status other than 0 is thrown as an ApiException and handled by call like
            // any server failure.
            if (session.status != 0) throw ApiException(session.status)
            requireView().visibility = View.GONE
            // When requestCard is set, the PIN pad opens in its after-sign-up mode, 8903.
            if (requestCard) host.goToPinpadFragment(8903, false) else host.goToMain()
        }
    }

    private fun call(block: suspend () -> Unit) {
        // host is read once before launching, so the finally block reaches the activity without
        // needing the fragment to still be attached.
        val activity = host
        viewLifecycleOwner.lifecycleScope.launch {
            activity.loadingStart()
            try {
                block()
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                // An ApiException with code 4 is shown on the code field as a wrong code. Every
                // other failure goes to the activity.
                if (e is ApiException && e.code == 4) code.error = getString(R.string.signupErrorCode) else activity.handleError(e)
            } finally {
                // loadingEnd runs after success, failure and cancellation alike, so each
                // loadingStart is paired.
                activity.loadingEnd()
            }
        }
    }

    /** Back from the code step returns to the e-mail; from the e-mail it goes home, the screen out of sight first. */
    fun navigateBack() {
        // Whether the code field is visible decides which of the two Back steps applies.
        if (code.visibility == View.VISIBLE) {
            codeStep.forEach { it.visibility = View.GONE }
        } else {
            requireView().visibility = View.GONE
            host.goHome()
        }
    }
}
