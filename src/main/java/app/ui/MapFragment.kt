/*
 * The view model loads the points and posts them, and show() draws them both as list rows and as
 * map markers. Camera requests from list taps go through the view model back to the map. The map
 * object exists only after the map view's controller has created it, so points that arrive earlier
 * fill only the list, and their markers are added from the stored tags once the map is ready. The
 * fragment forwards its resume, pause and view destruction to that controller.
 */
package app.ui

import android.annotation.SuppressLint
import android.content.Context
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.fragment.app.Fragment
import com.google.android.gms.maps.GoogleMap
import androidx.fragment.app.viewModels
import card.mifare.Base64Codec
import card.mifare.Base64Helper
import java.security.MessageDigest
import kotlin.jvm.internal.Ref
import ru.brisarex.geo.mapssdk.MapView
import ru.cyvezo.transport.R
import ru.cyvezo.transport.activity.NewMainActivity
import ru.cyvezo.transport.activity.CitySelectedHandler
import ru.cyvezo.transport.api.models.map.MapTag
import ru.rustore.geo.Map
import ru.rustore.geo.data.LocationSource
import ru.rustore.geo.data.MapError
import ru.rustore.geo.data.MapLocation
import ru.rustore.geo.data.MarkerEntity
import ru.rustore.geo.data.MarkerImage
import ru.rustore.geo.data.PresetSrc

/**
 * The Map tab: the saved city's service points on the map (a marker tap centres it), or as a list (a row centres the
 * map on it), with a drawer of the region's cities to choose from; the user's position shows where it is allowed.
 */
class MapFragment : Fragment() {
    val viewModel by viewModels<MapViewModel>()
    lateinit var listView: View
    lateinit var listTopHolder: View
    var drawerLayout: DrawerLayout? = null
    /**
     * Set only when the options menu is created, which can happen after showList is first called,
     * so showList checks it first.
     */
    lateinit var menu: Menu
    var googleMap: GoogleMap? = null
    /** Set while the next points shown move the camera to them: at the first load, and after a city change. */
    var cityChanged = true
    private lateinit var mapView: MapView
    private lateinit var pointList: LinearLayout
    /**
     * Null until the controller's creation callback runs; until then markers and camera moves are
     * skipped.
     */
    private var map: Map? = null
    private val main get() = requireActivity() as NewMainActivity

    fun mapController() = viewModel

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Needed for onCreateOptionsMenu to be called, so that the list, map and filter items
        // appear.
        setHasOptionsMenu(true)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.fragment_map, container, false)
        mapView = view.findViewById(R.id.mapView)
        listView = view.findViewById(R.id.mapList)
        listTopHolder = view.findViewById(R.id.mapListTop)
        pointList = view.findViewById(R.id.mapPoints)
        drawerLayout = view.findViewById(R.id.mapDrawer)
        val cities = view.findViewById<LinearLayout>(R.id.mapCities)
        // One drawer row per city in the activity's list, built again each time the view is
        // created.
        for (city in main.mapItems) {
            val row = inflater.inflate(R.layout.city_item, cities, false) as TextView
            row.text = city.name
            row.setOnClickListener {
                // The drawer closes first, and then the chosen city goes to a CitySelectedHandler
                // created for this tap.
                drawerLayout?.closeDrawer(GravityCompat.END)
                CitySelectedHandler(Ref.ObjectRef(), main)(city)
            }
            cities.addView(row)
        }
        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        main.setTitleWithCity(getString(R.string.appBarTitleServicePoints))
        // The first listed city is the fallback when no city is saved for the region; with no
        // cities the fallback is 0.
        viewModel.defaultCity = main.mapItems.firstOrNull()?.id ?: 0
        // The observers are bound to the view's lifecycle, so they stop with the view and a
        // recreated view does not get duplicates.
        viewModel.points.observe(viewLifecycleOwner) { show(it) }
        // A request that arrives before the map exists is not applied; otherwise the move is
        // animated.
        viewModel.camera.observe(viewLifecycleOwner) { (place, zoom) -> map?.setCenterWithZoom(place, zoom, true) }
        // Points may load before this callback runs, so once the map exists it draws the tags the
        // view model already holds.
        mapView.controller.onCreate {
            map = Map(mapView.controller, mapView.myLocationBtnController, mapView.compassController).apply {
                setOnMarkerClickListener(MapTagFinder(viewModel))
                // The position source is attached only if fine location is already granted; no
                // permission is asked for here.
                if (main.hasPermissions(arrayOf("android.permission.ACCESS_FINE_LOCATION"))) {
                    setLocationSource(DeviceLocation(requireContext()))
                }
            }
            show(viewModel.tags)
        }
        // The points are reloaded each time the view is created.
        viewModel.reload()
    }

    private fun show(tags: List<MapTag>) {
        // Every delivery ends the activity's loading indicator, even an empty list.
        main.loadingEnd()
        pointList.removeAllViews()
        for (tag in tags) {
            val row = layoutInflater.inflate(R.layout.news_item, pointList, false) as TextView
            row.text = tag.name
            row.setOnClickListener {
                // The map view comes back before the camera moves, so the move can be seen.
                showList(false)
                viewModel.moveCamera(tag.lat, tag.lng, 17f, tag)
            }
            pointList.addView(row)
        }
        // With no map yet, only the list is filled; the creation callback later calls show again
        // with the stored tags.
        val map = map ?: return
        // Markers are replaced as a whole, so a new city's points never mix with the old ones.
        map.removeAllMarkers()
        map.addMarkers(tags.map { MarkerEntity(markerId(it), MapLocation(it.lat, it.lng), PresetSrc(MarkerImage.RED)) })
        // Only the first point is used, at zoom 12, and clearing the flag lets later reloads keep
        // the user's camera. An empty list leaves the flag set for the next non-empty one.
        if (tags.isNotEmpty() && cityChanged) {
            cityChanged = false
            map.setCenterWithZoom(MapLocation(tags[0].lat, tags[0].lng), 12f, true)
        }
    }

    /** A marker's id as MapTagFinder finds its point: Base64 of SHA-256 of the name and the coordinates. */
    private fun markerId(tag: MapTag) =
        Base64Helper.encode(MessageDigest.getInstance("SHA-256", "SC").digest(Base64Codec.toBytes(tag.name + tag.lat + tag.lng)))

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        inflater.inflate(R.menu.map_menu, menu)
        this.menu = menu
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            // Both toggle items go through showList, which gets true only for the list icon.
            R.id.listIconMenu, R.id.mapIconMenu -> showList(item.itemId == R.id.listIconMenu)
            R.id.filterIconMenu -> drawerLayout?.openDrawer(GravityCompat.END)
            else -> return super.onOptionsItemSelected(item)
        }
        // Returning true marks the item as handled.
        return true
    }

    /** Shows the points as a list, or the map, and the menu item that switches back. */
    private fun showList(list: Boolean) {
        listView.visibility = if (list) View.VISIBLE else View.GONE
        // The list's top part always follows the list's visibility.
        listTopHolder.visibility = listView.visibility
        // Before the menu exists the views still switch, and the items stay as they were inflated.
        if (!::menu.isInitialized) return
        menu.findItem(R.id.listIconMenu).isVisible = !list
        menu.findItem(R.id.mapIconMenu).isVisible = list
    }

    override fun onResume() {
        super.onResume()
        // Called after super, so the fragment is resumed before the map.
        mapView.controller.onResume()
    }

    override fun onPause() {
        // Called before super, the reverse of the resume order.
        mapView.controller.onPause()
        super.onPause()
    }

    override fun onDestroyView() {
        // The controller is destroyed with the view rather than with the fragment, because each
        // new view builds a new map.
        mapView.controller.onDestroy()
        super.onDestroyView()
    }

    /** The phone's position from its location service, for the map's position marker. */
    private class DeviceLocation(context: Context) : LocationSource, LocationListener {
        /**
         * Asks the system location service for GPS fixes and passes each one to the listener the
         * map gave when it activated this source.
         */
        private val manager = context.getSystemService(LocationManager::class.java)
        private var listener: ((MapLocation) -> Unit)? = null

        /**
         * Activating without a listener registers a no-op, so fixes are received but go nowhere.
         */
        override fun activate() = activate {}

        @SuppressLint("MissingPermission")
        override fun activate(listener: (MapLocation) -> Unit) {
            this.listener = listener
            // Asks for at most one update every 5000 ms, and only after moving at least 10 metres.
            manager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 5000L, 10f, this)
        }

        /**
         * Stops all updates to this object; the stored listener stays but no longer gets anything.
         */
        override fun deactivate() = manager.removeUpdates(this)

        override fun setMapErrorListener(onMapError: (MapError) -> Unit) {
        }

        override fun onLocationChanged(location: Location) {
            // The bearing is passed along with the position.
            listener?.invoke(MapLocation(location.latitude, location.longitude, location.bearing))
        }
    }
}
