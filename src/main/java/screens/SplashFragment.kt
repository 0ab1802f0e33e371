package screens

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import ru.cyvezo.transport.R

/** The start screen in the coloured frame: the region, the first permissions, then the main screens. */
class SplashFragment : Fragment() {
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.fragment_screen, container, false)

    fun onUpdateResult(resultCode: Int) {
    }

    companion object {
        fun requestCode() = 5309
    }
}
