/*
 * Builds the objects the Map tests drive: a Robolectric MapView, a Map wired to its three
 * controllers, and the shadow of its inner WebView, which records every script evaluated on it.
 * Tests call Map methods and then read scripts or last. They play the page's side through event,
 * which calls the bridge's onEvent by reflection and then drains the main looper, so posted work
 * has run before any assertion. The fake sources only flag activation and keep their callbacks, so
 * a test can push locations, orientations and errors by hand.
 */
package ru.rustore.geo

import android.os.Looper
import android.webkit.ValueCallback
import android.webkit.WebView
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowWebView
import ru.brisarex.geo.mapssdk.MapView
import ru.rustore.geo.data.LocationSource
import ru.rustore.geo.data.MapError
import ru.rustore.geo.data.MapLocation
import ru.rustore.geo.data.OrientationSource
import ru.rustore.geo.data.Vector3

/**
 * Robolectric's web view, keeping every script run rather than the last one.
 */
@Implements(WebView::class)
class RecordingWebView : ShadowWebView() {
    val scripts = mutableListOf<String>()

    @Implementation
    public override fun evaluateJavascript(script: String, callback: ValueCallback<String>?) {
        scripts += script
        // Calling super keeps the shadow's own bookkeeping, such as
        // lastEvaluatedJavascriptCallback, which tests use to answer a script.
        super.evaluateJavascript(script, callback)
    }
}

/**
 * A map as the app's map screen builds it, its web view, and the page's side: events handed to the JS bridge.
 */
class MapFixture {
    val view = MapView(RuntimeEnvironment.getApplication(), Robolectric.buildAttributeSet().build())
    val map = Map(view.controller, view.myLocationBtnController, view.compassController)
    val web = view.getChildAt(0) as WebView
    val page: RecordingWebView = Shadow.extract(web)
    /**
     * Gives an empty string when nothing has been sent, so await conditions built on startsWith
     * stay false instead of failing.
     */
    val last get() = page.scripts.lastOrNull().orEmpty()

    fun event(name: String, json: String = "{}") {
        val bridge = page.getJavascriptInterface("mapsSdk")
        bridge.javaClass.getMethod("onEvent", String::class.java, String::class.java)
            .apply { isAccessible = true }.invoke(bridge, name, json)
        idle()
    }

    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    fun await(done: () -> Boolean) {
        // Used for work that finishes off the main thread: each round sleeps 5 ms and idles the
        // looper, and check throws "timed out" once five seconds pass.
        val end = System.currentTimeMillis() + 5000
        while (!done()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            Thread.sleep(5)
            idle()
        }
    }
}

class FakeLocationSource : LocationSource {
    var active = false
    var listener: ((MapLocation) -> Unit)? = null
    var onMapError: ((MapError) -> Unit)? = null

    override fun activate() {
        active = true
    }

    override fun activate(listener: (MapLocation) -> Unit) {
        active = true
        this.listener = listener
    }

    override fun deactivate() {
        active = false
    }

    override fun setMapErrorListener(onMapError: (MapError) -> Unit) {
        this.onMapError = onMapError
    }
}

class FakeOrientationSource : OrientationSource {
    var active = false
    var listener: ((Vector3) -> Unit)? = null

    override fun activate(listener: (Vector3) -> Unit) {
        active = true
        this.listener = listener
    }

    override fun deactivate() {
        active = false
    }
}
