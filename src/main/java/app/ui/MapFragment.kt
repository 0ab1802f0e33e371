package app.ui

import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.View
import android.view.ViewGroup
import androidx.drawerlayout.widget.DrawerLayout
import androidx.fragment.app.Fragment
import com.google.android.gms.maps.GoogleMap
import ru.cyvezo.transport.R

/** The Map tab: the service points on the map, or as a list, with a drawer of filters. */
class MapFragment : Fragment() {
    lateinit var listView: View
    lateinit var listTopHolder: View
    var drawerLayout: DrawerLayout? = null
    lateinit var menu: Menu
    var googleMap: GoogleMap? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.fragment_screen, container, false)
        listView = view
        listTopHolder = view
        return view
    }
}
