/*
 * Checks Map rules that span several calls. Only screen-point answers that parse reach a callback.
 * Sources and layers added one at a time are sent again each time the page becomes ready, while
 * removed sources and batch-added ones are not. Failures, whether from loading a marker image or
 * from a location source, reach error listeners as MapError.
 */
package ru.rustore.geo

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import ru.rustore.geo.data.LatLon
import ru.rustore.geo.data.MapError
import ru.rustore.geo.data.MapLocation
import ru.rustore.geo.data.MarkerEntity
import ru.rustore.geo.data.ResourceSrc
import ru.rustore.geo.data.ScreenLocation
import ru.rustore.geo.data.layers.CircleSource
import ru.rustore.geo.data.layers.Layer
import ru.rustore.geo.data.layers.LayerPaint
import ru.rustore.geo.data.layers.LayerType
import ru.rustore.geo.data.layers.PolylineSource

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [RecordingWebView::class])
class MapRulesTest {
    private val f = MapFixture()

    @Test
    fun aScreenPointComesBackForParsedAnswersOnly() {
        val answers = mutableListOf<Pair<LatLon, ScreenLocation>>()
        // All three requests send the same script; the answers below all go to the callback of the
        // last one.
        repeat(3) { f.map.viewPointByCoordinates(LatLon(54.5, 36.3)) { latLon, point -> answers += latLon to point } }
        assertEquals("""map.getScreenCoordinates({"latitude":54.5,"longitude":36.3})""", f.last)
        // Only the {x,y} object yields a call: the string null and text that is not JSON must
        // produce no answer and no exception.
        listOf("""{"x":120.5,"y":80}""", "null", "not json").forEach { f.page.lastEvaluatedJavascriptCallback.onReceiveValue(it) }
        assertEquals(listOf(LatLon(54.5, 36.3) to ScreenLocation(120.5, 80.0)), answers)
    }

    @Test
    fun sourcesLayersAndClustersAddedOneByOneComeBackAfterThePageReloads() {
        f.view.controller.onCreate {}
        // The source is added before the page has loaded, and the test expects it to be sent once,
        // on ready.
        f.map.addMapDataSource(PolylineSource("route", "_p~iF~ps|U"))
        val addRoute = """map.addPolylineSource("route","X3B+aUZ+cHN8VQ==",false)"""
        var sent = f.page.scripts.size
        f.event("loaded")
        f.event("ready")
        assertEquals(listOf(addRoute), f.page.scripts.drop(sent))
        f.map.addMapDataSource(CircleSource("gone", LatLon(54.5, 36.3), 100.0, 16))
        f.map.addLayer(Layer("route-line", "route", LayerType.LINE, LayerPaint(width = 4f)))
        // After this removal the circle must not come back, and the batch added next is not
        // replayed either; only the route and the route-line layer return, in the order they were
        // added.
        f.map.removeSource("gone")
        f.map.addSourcesAndLayers(listOf(PolylineSource("batch", "??")), emptyList())
        f.await { f.last.startsWith("map.addSourcesAndLayers") }

        sent = f.page.scripts.size
        f.event("loaded")
        f.event("ready")
        assertEquals(
            listOf(addRoute, """map.addLayer("route-line","route","line",{"width":4.0})"""),
            f.page.scripts.drop(sent),
        )
    }

    @Test
    fun failuresReachTheErrorListenerAsMapErrors() {
        val errors = mutableListOf<MapError>()
        f.map.addOnErrorListener { errors += it }
        // Resource id 0 cannot be loaded, so the error must name NotFoundException, and no
        // addMarker script may be sent.
        f.map.addMarker(MarkerEntity("broken", MapLocation(54.5, 36.3), ResourceSrc(0)))
        f.await { errors.isNotEmpty() }
        assertTrue(errors[0].message, errors[0].message.contains("NotFoundException"))
        assertTrue(f.page.scripts.none { it.startsWith("map.addMarker") })

        val location = FakeLocationSource()
        f.map.setLocationSource(location)
        // Errors reported by a location source go to the same listeners as map errors, after the
        // looper runs.
        location.onMapError!!(MapError("location unavailable"))
        f.idle()
        assertEquals(MapError("location unavailable"), errors[1])
        // No moveend has arrived in this test, so there are no bounds to report.
        assertNull(f.map.getMapBounds())
    }
}
