/*
 * Runs a page from the app's assets in Rhino in place of a browser, binding each JS interface to
 * host.call.
 */
package stubs.launcher

import android.os.Handler
import android.os.Looper
import android.view.View
import android.webkit.ValueCallback
import android.webkit.WebView
import org.mozilla.javascript.Context
import org.mozilla.javascript.NativeJSON
import org.mozilla.javascript.RhinoException
import org.mozilla.javascript.Scriptable
import org.mozilla.javascript.Undefined
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowWebView

/**
 * Stand-in for the web view's script engine on the phone stand-in, since Robolectric's web view runs no JavaScript: a
 * page of the app's assets (the map page) runs in Rhino, with the few browser globals that it uses (location,
 * innerWidth, innerHeight, document.body, URLSearchParams) and the web view's JS interfaces. evaluateJavascript runs
 * there and hands its result back as JSON; the page's calls into an interface reach it on the main thread, one after
 * the other, as a web view posts them.
 */
@Implements(WebView::class)
class ShadowPageWebView : ShadowWebView() {
    @RealObject
    private lateinit var web: WebView
    private val main = Handler(Looper.getMainLooper())
    private val interfaces = HashMap<String, Any>()
    private var page: Scriptable? = null

    /** The HTML the web view was given directly, shown until a page loads. */
    var given: String? = null
        private set

    @Implementation
    override fun addJavascriptInterface(obj: Any, name: String) {
        super.addJavascriptInterface(obj, name)
        interfaces[name] = obj
    }

    @Implementation
    override fun loadUrl(url: String) {
        super.loadUrl(url)
        val path = url.substringBefore('?')
        page = null
        given = null
        // Only asset URLs load anything; any other address leaves no page running, where a real
        // web view would fetch it.
        if (!path.startsWith(ASSETS)) return
        val html = web.context.assets.open(path.removePrefix(ASSETS)).reader().use { it.readText() }
        page = js { cx ->
            cx.initStandardObjects().also { scope ->
                scope.put("host", scope, Context.javaToJS(Host(url.removePrefix(path)), scope))
                cx.evaluateString(scope, PRELUDE + interfaces.keys.joinToString("") { "var $it = bridge('$it');\n" }, "prelude", 1, null)
                // Only bare <script> tags run; a tag with attributes, such as src, is skipped,
                // unlike in a browser.
                Regex("<script>([\\s\\S]*?)</script>").findAll(html).forEach { run(it.groupValues[1], scope) }
            }
        }
    }

    @Implementation
    override fun loadDataWithBaseURL(baseUrl: String?, data: String?, mimeType: String?, encoding: String?, historyUrl: String?) {
        super.loadDataWithBaseURL(baseUrl, data, mimeType, encoding, historyUrl)
        page = null
        given = data
    }

    @Implementation
    override fun evaluateJavascript(script: String, callback: ValueCallback<String>?) {
        super.evaluateJavascript(script, callback)
        val result = page?.let { run(script, it) } ?: "null"
        callback?.let { main.post { it.onReceiveValue(result) } }
    }

    /** A destroyed web view runs its page no more, and hands on none of its calls. */
    @Implementation
    override fun destroy() {
        super.destroy()
        page = null
    }

    /** What the page shows as text, or null where no page runs. */
    fun text(): String? = page?.let { run("document.body.innerText", it) }?.removeSurrounding("\"")

    /** A finger on the page at [x], [y] (the page's pixels, from its top left). */
    fun touch(x: Int, y: Int) = page?.let { run("document.body.onclick && document.body.onclick({clientX: $x, clientY: $y})", it) }

    private fun run(script: String, scope: Scriptable): String = js { cx ->
        try {
            val result = cx.evaluateString(scope, script, "page", 1, null)
            if (result is Undefined) "null" else NativeJSON.stringify(cx, scope, result, null, null).toString()
        } catch (e: RhinoException) {
            println("page: ${e.message}")
            "null"
        }
    }

    private fun <T> js(block: (Context) -> T): T = Context.enter().use { it.languageVersion = Context.VERSION_ES6; block(it) }

    /** The page's side of the web view: its address's query, its size and its interfaces' calls. */
    inner class Host(val search: String) {
        private val density get() = web.resources.displayMetrics.density

        /** Robolectric's web view measures to nothing, so the page takes its parent's size, as a web view filling it would. */
        private val frame get() = if (web.width > 0) web else web.parent as View

        fun width() = frame.width / density

        fun height() = frame.height / density

        fun call(name: String, method: String, args: Array<Any?>) {
            val target = interfaces[name] ?: return
            // Any declared method, even a private one or one without @JavascriptInterface, is
            // reachable by name and argument count, unlike a real web view, which exposes only
            // public annotated methods; the page always gets undefined back.
            val called = target.javaClass.declaredMethods.firstOrNull { it.name == method && it.parameterCount == args.size } ?: return
            val values = called.parameterTypes.mapIndexed { i, type -> Context.jsToJava(args[i], type) }
            called.isAccessible = true
            main.post { if (!wasDestroyCalled()) called.invoke(target, *values.toTypedArray()) }
        }
    }

    private companion object {
        const val ASSETS = "file:///android_asset/"
        val PRELUDE = """
            function bridge(name) {
              return new Proxy({}, {get: function (target, method) {
                return function () { host.call(name, method, Array.prototype.slice.call(arguments)); };
              }});
            }
            function URLSearchParams(search) {
              this.get = function (key) {
                var found = new RegExp('[?&]' + key + '=([^&]*)').exec(search);
                return found && decodeURIComponent(found[1]);
              };
            }
            Object.defineProperty(this, 'innerWidth', {get: function () { return host.width(); }});
            Object.defineProperty(this, 'innerHeight', {get: function () { return host.height(); }});
            var location = {search: String(host.search)};
            var document = {body: {style: {}, innerText: ''}};
        """.trimIndent()
    }
}
