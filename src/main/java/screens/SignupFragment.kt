package screens

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import ru.cyvezo.transport.R

/** Sign-up and log-in; [requestCard] when a card screen asked for an account. */
class SignupFragment(private val requestCard: Boolean = false) : Fragment() {
    var childScreen: Fragment? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.fragment_screen, container, false)

    fun navigateBack() {
    }
}
