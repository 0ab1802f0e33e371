/*
 * Drives a Map through MapFixture and checks the exact JS each call sends, as well as how page
 * events update the map's state and reach its listeners. The first test covers the page lifecycle
 * and camera; the second covers markers, clusters and sources, whose scripts may be sent from
 * another thread. The third covers events and coordinate queries, and the fourth covers the
 * user-position marker, the compass and the my-location button. Camera values are only ever read
 * back after the page has reported them.
 */
package ru.rustore.geo

import android.net.Uri
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import ru.brisarex.geo.mapssdk.compass.CompassViewDelegate
import ru.brisarex.geo.mapssdk.compass.CompassViewState
import ru.brisarex.geo.mapssdk.currentlocation.MyLocationBtnEvent
import ru.brisarex.geo.mapssdk.map.webview.BaseWebView
import ru.rustore.geo.data.Cluster
import ru.rustore.geo.data.LatLon
import ru.rustore.geo.data.MapCommonEvent
import ru.rustore.geo.data.MapError
import ru.rustore.geo.data.MapEventType
import ru.rustore.geo.data.MapLocation
import ru.rustore.geo.data.MapMode
import ru.rustore.geo.data.MapStyle
import ru.rustore.geo.data.MarkerEntity
import ru.rustore.geo.data.MarkerImage
import ru.rustore.geo.data.PresetSrc
import ru.rustore.geo.data.ScreenLocation
import ru.rustore.geo.data.Vector3
import ru.rustore.geo.data.layers.CircleSource
import ru.rustore.geo.data.layers.Layer
import ru.rustore.geo.data.layers.LayerPaint
import ru.rustore.geo.data.layers.LayerType
import ru.rustore.geo.data.layers.PaintColor

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [RecordingWebView::class])
class MapJobsTest {
    /**
     * JUnit makes a new instance for each test method, so every test starts with a fresh view and
     * an empty script list.
     */
    private val f = MapFixture()

    @Test
    fun pageLifecycleCameraStyleAndGestures() {
        var ready = 0
        f.view.controller.onCreate { ready++ }
        assertEquals("file:///android_asset/map/index.html?style=LIGHT&zoom=10.0", f.page.lastLoadedUrl)
        // ready arrives twice, but the onCreate callback is expected only once, so a repeated
        // ready must not fire it again.
        listOf("init", "loaded", "ready", "ready").forEach { f.event(it) }
        assertEquals(1, ready)
        // Before any camera event, getZoom reads back the 10.0 that the load URL carried, and
        // there is no center yet.
        assertEquals(10.0, f.map.getZoom())
        assertNull(f.map.getCenterCoordinates())

        f.map.setCenterWithZoom(MapLocation(54.5, 36.3), 12f, true)
        assertEquals("""map.flyTo({"latitude":54.5,"longitude":36.3},true,{"zoom":12.0},null)""", f.last)
        f.map.setPadding(10.0, 20.0, 30.0, 40.0)
        assertEquals("""map.setPadding({"top":10.0,"right":20.0,"bottom":30.0,"left":40.0},true)""", f.last)
        f.map.zoomIn()
        assertEquals("map.zoomIn(0.5,true)", f.last)
        // Camera state comes only from page events: moveend gives the center and bounds, and
        // zoomend gives the zoom. So 12.5 is read back, even though setCenterWithZoom asked for
        // 12.
        f.event("moveend", """{"latitude":54.5,"longitude":36.3,"zoom":12.5,"bounds":{"northWest":{"latitude":55,"longitude":36},"southEast":{"latitude":54,"longitude":37}}}""")
        f.event("zoomend", """{"zoom":12.5,"scale":0.00004}""")
        assertEquals(12.5, f.map.getZoom())
        assertEquals(LatLon(54.5, 36.3), f.map.getCenterCoordinates())
        assertEquals(LatLon(54.0, 37.0), f.map.getMapBounds()?.southEast)

        val sent = f.page.scripts.size
        // LIGHT is the style already loaded through the URL, so the script count must stay the
        // same; only a real change such as DARK sends changeStyle.
        f.map.changeStyle(MapStyle.LIGHT)
        assertEquals(sent, f.page.scripts.size)
        f.map.changeStyle(MapStyle.DARK)
        assertEquals("map.changeStyle(\"DARK\")", f.last)
        f.map.enableDragPan(false)
        assertEquals("map.enableDragPan(false)", f.last)

        f.view.controller.onDestroy()
        assertTrue(f.page.wasDestroyCalled())
    }

    @Test
    fun markersClustersSourcesAndLayers() {
        val stop = MarkerEntity("stop", MapLocation(54.5, 36.3), PresetSrc(MarkerImage.RED))
        f.map.addMarker(stop)
        // addMarker sends its script asynchronously, so the test polls with await instead of a
        // single idle.
        f.await { f.last.startsWith("map.addMarker") }
        assertEquals("""map.addMarker({"latitude":54.5,"longitude":36.3},{"id":"stop","anchor":"center","offsetX":0,"offsetY":0},1)""", f.last)
        // The marker's image is expected at marker/1 while the marker exists, and it must stop
        // being served once removeMarker runs.
        val schemeHandler = (f.web as BaseWebView).schemeHandler
        assertNotNull(schemeHandler.intercept(Uri.parse("https://mapsdk.local/marker/1")))
        f.map.removeMarker("stop")
        assertEquals("map.removeMarker(\"stop\")", f.last)
        assertNull(schemeHandler.intercept(Uri.parse("https://mapsdk.local/marker/1")))

        f.map.addCluster(Cluster("stops", listOf(stop), 40))
        f.await { f.last.startsWith("map.addCluster(\"stops\"") }
        f.map.addMapDataSource(CircleSource("zone", LatLon(54.5, 36.3), 500.0, 32))
        assertEquals("""map.circleSource("zone",{"latitude":54.5,"longitude":36.3},500.0,32)""", f.last)
        f.map.addLayer(Layer("zone-fill", "zone", LayerType.FILL, LayerPaint(color = PaintColor.CustomColor("#ff0000"))))
        assertEquals("""map.addLayer("zone-fill","zone","fill",{"color":"#ff0000"})""", f.last)
        // Removing a source that was never added still sends the call to the page.
        f.map.removeSource("nothing")
        assertEquals("map.removeSource(\"nothing\")", f.last)
    }

    @Test
    fun eventsErrorsAndCoordinates() {
        f.view.controller.onCreate {}
        val clicks = mutableListOf<Pair<MapLocation, ScreenLocation>>()
        val markers = mutableListOf<String>()
        val zooms = mutableListOf<Double>()
        val common = mutableListOf<MapCommonEvent>()
        val errors = mutableListOf<MapError>()
        f.map.setOnMapClickListener { location, point -> clicks += location to point }
        f.map.setOnMarkerClickListener { id, _ -> markers += id }
        f.map.setOnZoomChangedListener { zoom, _ -> zooms += zoom }
        // The listener is set twice, but each event appears once in the expected list, so a second
        // set replaces the first rather than adding to it.
        f.map.setMapCommonEventsListener { common += it }
        f.map.setMapCommonEventsListener { common += it }
        f.map.addOnErrorListener { errors += it }

        f.event("click", """{"latitude":54.5,"longitude":36.3,"screenLocation":{"x":10,"y":20},"userAction":true}""")
        f.event("markerclick", """{"markerId":"stop","latitude":54.5,"longitude":36.3,"userAction":true}""")
        // A zoom event reaches the common listener but not the zoom-changed listener: zooms ends
        // up holding only the 12 from zoomend.
        f.event("zoom", """{"zoom":11,"scale":1}""")
        f.event("zoomend", """{"zoom":12,"scale":1}""")
        f.event("error", """{"message":"style not loaded"}""")
        f.map.removeMarkerClickListener()
        // After removeMarkerClickListener, the click on "other" is missing from markers, yet the
        // common listener still records a fifth event, OnMarkerClicked.
        f.event("markerclick", """{"markerId":"other","latitude":54.5,"longitude":36.3}""")

        // The screen point's integer x and y arrive as doubles, 10.0 and 20.0.
        assertEquals(listOf(MapLocation(54.5, 36.3) to ScreenLocation(10.0, 20.0)), clicks)
        assertEquals(listOf("stop"), markers)
        assertEquals(listOf(12.0), zooms)
        assertEquals(
            listOf(MapEventType.OnMapClicked, MapEventType.OnMarkerClicked, MapEventType.Zoom, MapEventType.ZoomEnd, MapEventType.OnMarkerClicked),
            common.map { it.eventType },
        )
        assertTrue(common[0].userAction)
        assertEquals(LatLon(54.5, 36.3), common[0].mapLocation)
        assertEquals(listOf(MapError("style not loaded")), errors)

        var answer: Pair<ScreenLocation, MapLocation>? = null
        f.map.getCoordinates(ScreenLocation(10.0, 20.0)) { point, location -> answer = point to location }
        assertEquals("""map.getCoordinates({"x":10.0,"y":20.0})""", f.last)
        // The page's answer is fed by hand through the callback Robolectric kept for the
        // getCoordinates script; the requested point is paired with the parsed location.
        f.page.lastEvaluatedJavascriptCallback.onReceiveValue("""{"latitude":54.6,"longitude":36.2}""")
        assertEquals(ScreenLocation(10.0, 20.0) to MapLocation(54.6, 36.2), answer)
    }

    @Test
    fun userPositionCompassAndMyLocationButton() {
        val location = FakeLocationSource()
        val sensor = FakeOrientationSource()
        val compass = RecordingCompass()
        val buttonEvents = mutableListOf<MyLocationBtnEvent>()
        f.view.compassView = compass
        f.view.locationButtonListener = { buttonEvents += it }
        f.map.setLocationSource(location)
        f.map.setOrientationSource(sensor)
        // With no color set, the marker color is expected to be #2688EB, and that same value goes
        // into the first marker script.
        assertEquals("#2688EB", f.map.getCurrentLocationMarkerColor())

        // Attaching the two controllers is what activates both sources; setting them alone is not
        // checked to do so.
        f.view.currentLocationController.onAttachedToMap()
        f.view.compassController.onAttachedToMap()
        assertTrue(location.active && sensor.active)
        location.listener!!(MapLocation(54.5, 36.3))
        f.idle()
        // The first location sends the marker style and then the position, in that order.
        assertEquals(listOf("map.currentLocationMarkerScript(\"#2688EB\")", """map.setCurrentLocation({"latitude":54.5,"longitude":36.3})"""), f.page.scripts.takeLast(2))

        f.view.currentLocationController.onClickCurrentLocationBtn()
        f.idle()
        // A button click turns following on, flies to the last known location with no zoom option,
        // and resets the bearing to 0 without animation. The button listener then gets true, and
        // the compass turns Black.
        assertEquals(listOf("map.followLocation(true)", """map.flyTo({"latitude":54.5,"longitude":36.3},true,{},null)""", "map.setBearing(0.0,false)"), f.page.scripts.takeLast(3))
        assertEquals(listOf(MyLocationBtnEvent(true)), buttonEvents)
        assertEquals(CompassViewState.Black, compass.look)
        // When the map is not following the bearing, this reading is expected to turn the compass
        // arrow to 180.
        sensor.listener!!(Vector3(0f, -30f, 0f))
        f.idle()
        assertEquals(180f, compass.arrow)

        // Following the bearing sends followBearing(true) and turns the compass Blue.
        f.map.setMapFollowMode(MapMode.FOLLOW_BEARING)
        f.idle()
        assertEquals("map.followBearing(true)", f.last)
        assertEquals(CompassViewState.Blue, compass.look)
        val newSensor = FakeOrientationSource()
        // Swapping sensors while the bearing is followed deactivates the old source and activates
        // the new one straight away.
        f.map.setOrientationSource(newSensor)
        assertTrue(!sensor.active && newSensor.active)
        // Leaving follow mode sends both switches off and also releases the sensor.
        f.map.setMapFollowMode(MapMode.NONE)
        f.idle()
        assertEquals(listOf("map.followLocation(false)", "map.followBearing(false)"), f.page.scripts.takeLast(2))
        assertFalse(newSensor.active)
        f.view.currentLocationController.onDetachedFromMap()
        assertFalse(location.active)
    }

    /**
     * Records the state and the last arrow angle given to the compass; background rotations are
     * ignored because no test reads them.
     */
    private class RecordingCompass : CompassViewDelegate {
        var look: CompassViewState? = null
        var arrow = 0f

        override fun setState(state: CompassViewState) {
            look = state
        }

        override fun rotateArrow(angle: Float) {
            arrow = angle
        }

        override fun rotateBackground(angle: Float) = Unit

        override fun rotateArrowToBackground() = Unit
    }
}
