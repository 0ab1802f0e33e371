/*
 * Every action ends in settle, which runs the looper and lets started() turn the app's started
 * activities into the stack, pass results down and print intents for other apps; show then reads
 * and draws the windows. The stack, the cards with what was written to them and the server's
 * offline flag carry over between actions. Reading ends at quit, at the end of input or when the
 * stack is empty.
 */
package stubs.launcher

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.ShortcutManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Rect
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.NetworkInfo
import android.net.Uri
import android.nfc.NfcAdapter
import android.os.Looper
import android.os.SystemClock
import android.view.Gravity
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager
import android.view.WindowManagerGlobal
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.widget.AdapterView
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.view.WindowCallbackWrapper
import androidx.appcompat.view.menu.MenuView
import card.mifare.AppConfig
import card.mifare.Base64Helper
import card.mifare.fromHex
import card.mifare.toHex
import java.io.File
import java.net.URL
import java.security.KeyStore
import java.time.Duration
import javax.crypto.Cipher
import javax.crypto.Mac
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec
import kotlin.system.exitProcess
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowSystemClock
import org.robolectric.shadows.ShadowToast
import org.robolectric.util.ReflectionHelpers
import ru.cyvezo.transport.CityExport
import ru.cyvezo.transport.utils.SettingsKeys
import ru.cyvezo.transport.virtualcard.HCEService
import ru.cyvezo.transport.virtualcard.PCardInfoHelper
import stubs.backend.BackendServer
import stubs.keystore.AndroidKeyStoreProvider
import stubs.nfc.FakeMifareCard
import stubs.nfc.ShadowBasicTagTechnology
import stubs.nfc.ShadowMifareClassic

/**
 * Stand-in for the phone: Robolectric runs the app. [main] starts the backend stand-in, points the app at it
 * (transport.api.url), registers the keystore stand-in, switches NFC on and launches the manifest's launcher activity,
 * found through the PackageManager. Then it takes the user's actions one per line from standard input; after each (and
 * once after the start) it prints the texts of the windows a finger reaches (the topmost: the activity's, or a dialog,
 * bottom sheet or popup over it; and those under a snackbar) and draws all shown windows to target/screens/NNN.png.
 * An action is one entry of [actions]:
 *   tap <text or id name> | type <id name> <text> | back | card <number> | link <uri> | start key=value ...
 *   | shortcut <label> | pick <file> (answers the app's last intent for another app, a picker, with that file)
 *   | reader transit | reader access | perso <json> | nfc on | nfc off | net on | net off
 *   | follow <link text> (on the page in the shown web view) | touch <x> <y> (the shown web view's page, in its pixels)
 *   | wait <seconds> | quit
 * Between actions the main looper runs, its clock following real time, until it and the app's threads are quiet.
 * The phone starts online. An intent to the running activity pauses and resumes it, as on a phone.
 * Activities of the app that it starts run on a stack (a finished one hands its result to the one below); intents for
 * other apps are printed, and no app answers them. A web view shows the text of its page if the backend stand-in
 * serves it, or of the HTML it was given, or what a page of the app's assets that runs in it shows ([ShadowPageWebView]).
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi", shadows = [ShadowBasicTagTechnology::class, ShadowMifareClassic::class, ShadowPageWebView::class])
class Phone {
    /** A user's mistake (no such view, card or action): printed, and the next action is read. */
    private class Miss(message: String) : Exception(message)

    private val server = BackendServer().start()
    private val app get() = RuntimeEnvironment.getApplication()
    private val activities = ArrayList<ActivityController<out Activity>>()
    private val top get() = activities.last()
    private val cards = HashMap<String, FakeMifareCard>()
    private val screens = File("target/screens")
    private var shots = 0
    private var toasts = 0
    private var idleThreads = emptySet<Thread>()
    private lateinit var launch: Intent
    /** The phone's connection, which `net off` takes away and `net on` gives back. */
    private lateinit var network: NetworkInfo
    /** The app's last intent for another app, which `pick` answers. */
    private var other: Intent? = null
    /** The time (ms) the next settle lasts at least: the user waits. */
    private var waiting = 0L

    private val actions: Map<String, (String) -> Unit> = mapOf(
        "tap" to { arg -> tap(find(arg)) },
        "type" to { arg ->
            val (id, text) = (arg.split(" ", limit = 2) + "").let { it[0] to it[1] }
            val field = find(id) as? EditText ?: throw Miss("$id is no text field")
            // Typed text hides the field's error, as a key or the keyboard's committed text does, before the app sees it.
            field.error = null
            field.setText(text)
        },
        "back" to {
            val window = reachable().firstOrNull { (it.layoutParams as? WindowManager.LayoutParams)?.flags?.and(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE) == 0 } ?: windows().last()
            // The key goes to the first focusable window a finger reaches, or else the topmost
            // shown one, where a phone sends it to the focused window.
            listOf(KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP).forEach { window.dispatchKeyEvent(KeyEvent(it, KeyEvent.KEYCODE_BACK)) }
        },
        "card" to { arg -> deliver(Intent(NfcAdapter.ACTION_TECH_DISCOVERED).putExtra(NfcAdapter.EXTRA_TAG, card(arg).tag())) },
        "link" to { arg -> deliver(Intent(Intent.ACTION_VIEW, Uri.parse(arg))) },
        "start" to { arg ->
            val extras = arg.split(" ").filter { it.isNotBlank() }.map { it.split("=", limit = 2) + "" }
            // Extras are all strings: start count=5 puts "5", and a key without a value gets an
            // empty string.
            deliver(Intent(launch).apply { extras.forEach { putExtra(it[0], it[1]) } })
        },
        "shortcut" to { arg ->
            val shortcut = app.getSystemService(ShortcutManager::class.java).dynamicShortcuts.firstOrNull { it.shortLabel == arg }
            deliver(Intent(shortcut?.intent ?: throw Miss("the app has no shortcut \"$arg\"")))
        },
        "pick" to { arg ->
            val asked = other ?: throw Miss("the app asked no other app")
            val file = File(arg).takeIf { it.isFile } ?: throw Miss("no file $arg")
            val uri = Uri.fromFile(file)
            shadowOf(app.contentResolver).registerInputStream(uri, file.inputStream())
            other = null
            shadowOf(top.get()).receiveResult(asked, Activity.RESULT_OK, Intent().setData(uri))
        },
        "allow" to { answer(true) },
        "deny" to { answer(false) },
        "reader" to { arg -> reader(arg) },
        "perso" to { arg -> perso(arg) },
        "nfc" to { arg -> shadowOf(NfcAdapter.getDefaultAdapter(app)).setEnabled(arg != "off") },
        "net" to { arg -> net(arg != "off") },
        "follow" to { arg -> follow(arg) },
        "touch" to { arg ->
            val (x, y) = arg.split(" ").mapNotNull { it.toIntOrNull() }.takeIf { it.size == 2 } ?: throw Miss("touch <x> <y>")
            Shadow.extract<ShadowPageWebView>(shownWeb()).touch(x, y) ?: throw Miss("the web view runs no page of the app")
        },
        "wait" to { arg -> waiting = ((arg.toDoubleOrNull() ?: 1.0) * 1000).toLong() },
    )

    /** Hands [intent] to the running activity as Android does: paused, given the intent, resumed. */
    private fun deliver(intent: Intent) {
        top.pause().newIntent(intent).resume()
    }

    /** Gives the phone a validated internet connection, or takes it away; offline, the backend stand-in answers no request. */
    private fun net(on: Boolean) {
        val manager = app.getSystemService(ConnectivityManager::class.java)
        shadowOf(manager).setActiveNetworkInfo(if (on) network else null)
        val capabilities = ShadowNetworkCapabilities.newInstance()
        listOf(NetworkCapabilities.NET_CAPABILITY_INTERNET, NetworkCapabilities.NET_CAPABILITY_VALIDATED).forEach { shadowOf(capabilities).addCapability(it) }
        if (on) shadowOf(manager).setNetworkCapabilities(manager.activeNetwork, capabilities)
        server.offline = !on
    }

    /** Answers the app's last permission request as the system's dialog would. */
    private fun answer(grant: Boolean) {
        val activity = top.get()
        val request = shadowOf(activity).lastRequestedPermission ?: throw Miss("no permission was asked")
        val permissions = request.requestedPermissions
        if (grant) shadowOf(app).grantPermissions(*permissions)
        // the system's answer also ends the request, so the app may ask again
        ReflectionHelpers.setField(activity, "mHasCurrentPermissionsRequest", false)
        activity.onRequestPermissionsResult(request.requestCode, permissions, IntArray(permissions.size) { if (grant) 0 else -1 })
    }

    /**
     * Holds the phone to a "transit" reader (select, read, authenticate, write a record, finish) or an "access" one
     * (the VUID, then its ID info): the reader's commands go to the app's HCEService, each answer is printed. The
     * readers share the cards' key [READER_KEY], which provisioning puts on the phone for each of its cards.
     */
    private fun reader(kind: String) {
        if (kind != "transit" && kind != "access") throw Miss("reader transit | reader access")
        val keys = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }
        // Right before reading, each of the user's cards gets READER_KEY as its -AUTH key,
        // overwriting any key already there.
        CityExport.instance.cardWorker().getUserCardsList().forEach { keys.setKeyEntry(PCardInfoHelper.pcardId(it) + "-AUTH", READER_KEY, null, null) }
        val hce = Robolectric.buildService(HCEService::class.java).create().get()
        fun send(apdu: String) = hce.processCommandApdu(apdu.fromHex(), null).toHex().also { println("  reader $apdu, phone $it") }
        fun mac(first: ByteArray, second: ByteArray) = Mac.getInstance("HmacSHA256").run { init(READER_KEY); update(first); doFinal(second) }.toHex()
        // The first answer holds the VUID in hex characters 8 to 21, seven bytes; an answer of 22
        // characters or fewer leaves it empty.
        val vuid = send("00A40000023F00").let { if (it.length > 22) it.substring(8, 22).fromHex() else ByteArray(0) }
        if (kind == "access") {
            listOf("00A4040007F0000000020001", "00A40000022F02", "00B0000010").forEach(::send)
            return
        }
        listOf("00A4040007F0000000010001", "00A40000023F00", "04B0820000", "00B2010C00").forEach(::send)
        val tr = ByteArray(22) { it.toByte() }
        val challenge = send("0084000016" + tr.toHex())
        // The answer's first 64 hex characters must be the HMAC of the VUID and the 22 reader
        // bytes, and characters 64 to 107 are 22 bytes the reader signs back with the VUID. On a
        // mismatch only the last command is sent.
        if (challenge.length >= 108 && challenge.substring(0, 64) == mac(vuid, tr)) {
            send("0082000120" + mac(challenge.substring(64, 108).fromHex(), vuid))
            send("04DC010C1100" + "AB".repeat(16))
        }
        send("80E8000000")
    }

    /**
     * Puts [json] ({"perso":{…},"field":{…}}) on the phone as the personal data of the backend's virtual cards and the
     * phone's, sealed under each card's COMMUNICATE key [PERSO_KEY] as provisioning does; the app reads it when it
     * next takes a card onto the phone (a restore).
     */
    private fun perso(json: String) {
        runCatching { org.json.JSONObject(json) }.getOrNull() ?: throw Miss("perso {\"perso\":{…},\"field\":{…}}")
        val keys = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }
        val iv = ByteArray(16).also { java.security.SecureRandom().nextBytes(it) }
        // One IV and one sealed blob serve every card.
        val sealed = Cipher.getInstance("AES/CBC/PKCS5Padding").run { init(Cipher.ENCRYPT_MODE, PERSO_KEY, IvParameterSpec(iv)); doFinal(json.toByteArray()) }
        val prefs = app.getSharedPreferences(SettingsKeys.getRegionalVCardGroupName(AppConfig.regionCode, AppConfig.groupCode), 0).edit()
        (server.list("virtualCards").map { it["card"].asJsonObject["vid"].asString } + CityExport.instance.cardWorker().getUserCardsList()).forEach {
            val id = PCardInfoHelper.pcardId(it)
            keys.setKeyEntry("$id-COMMUNICATE", PERSO_KEY, null, null)
            prefs.putString("virtual-card-communicate-iv-$id", Base64Helper.encode(iv)).putString("personal-card-info-$id", Base64Helper.encode(sealed))
        }
        prefs.apply()
    }

    /** Follows the link [text] on the shown web view's page as a tap would: the app's web client takes it, or the page loads. */
    private fun follow(text: String) {
        val web = shownWeb()
        val href = Regex("<a[^>]*href=\"([^\"]*)\"[^>]*>([^<]*)</a>").findAll(page(web) ?: "").firstOrNull { it.groupValues[2].trim() == text }
            ?.groupValues?.get(1)?.let { java.net.URI(web.url).resolve(it).toString() } ?: throw Miss("the page has no link \"$text\"")
        val request = object : WebResourceRequest {
            override fun getUrl() = Uri.parse(href)
            override fun isForMainFrame() = true
            override fun isRedirect() = false
            override fun hasGesture() = true
            override fun getMethod() = "GET"
            override fun getRequestHeaders() = emptyMap<String, String>()
        }
        // A client answering true has taken the link itself, so the web view loads nothing.
        if (shadowOf(web).webViewClient?.shouldOverrideUrlLoading(web, request) != true) {
            // the loaded page goes into the web view's history, after the page it was followed from
            if (web.copyBackForwardList().size == 0) shadowOf(web).pushEntryToHistory(web.url)
            web.loadUrl(href)
            shadowOf(web).pushEntryToHistory(href)
            page(web)
        }
    }

    private fun shownWeb() = reachable().flatMap { views(it) }.filterIsInstance<WebView>().firstOrNull() ?: throw Miss("no web page is shown")

    /** The web view's page (its history's current one) when the backend stand-in serves it (other hosts aren't reached). */
    private fun page(web: WebView) =
        web.url?.takeIf { Uri.parse(it).host == "127.0.0.1" }?.let { runCatching { URL(it).readText() }.getOrNull() }

    @Test
    fun run() {
        System.setProperty("transport.api.url", server.url)
        AndroidKeyStoreProvider.register()
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_NFC, true)
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_NFC_HOST_CARD_EMULATION, true)
        shadowOf(NfcAdapter.getDefaultAdapter(app)).setEnabled(true)
        network = app.getSystemService(ConnectivityManager::class.java).activeNetworkInfo!!
        net(true)
        // frames come at their vsync times as the clock reaches them; unpaused, each frame moves the clock on, so an
        // endless animation (the card screen's picture) never lets the looper idle (starting an activity or a service)
        ShadowChoreographer.setPaused(true)
        screens.deleteRecursively()
        screens.mkdirs()
        idleThreads = Thread.getAllStackTraces().keys
        launch = app.packageManager.getLaunchIntentForPackage(app.packageName) ?: error("the manifest has no launcher activity")
        println("> start ${launch.component!!.className}")
        open(launch)
        settle()
        val input = System.`in`.bufferedReader()
        while (activities.isNotEmpty()) {
            val line = input.readLine()?.trim() ?: "quit"
            if (line.isEmpty()) continue
            println("> $line")
            val (name, arg) = (line.split(" ", limit = 2) + "").let { it[0] to it[1].trim() }
            if (name == "quit") break
            try {
                (actions[name] ?: throw Miss("no action $name; actions: ${actions.keys.joinToString()}, quit"))(arg)
                settle()
            } catch (e: Miss) {
                println("! ${e.message}")
            }
        }
        activities.forEach { it.get().finish() }
        started()
        server.close()
    }

    /** Runs the main looper, its clock following real time, until it and the app's threads are quiet (at most 2.5 s, less than a snackbar shows), and the user has waited. */
    private fun settle() {
        val looper = shadowOf(Looper.getMainLooper())
        val start = System.currentTimeMillis()
        val end = start + 2500 + waiting
        var last = System.currentTimeMillis()
        var quiet = last
        while (activities.isNotEmpty()) {
            val now = System.currentTimeMillis()
            // a task at a time, for at most 200 ms: an endless animation's frames keep the looper busy; the clock falls behind instead
            val target = SystemClock.uptimeMillis() + now - last
            while (looper.nextScheduledTaskTime.run { !isZero && toMillis() <= target } && System.currentTimeMillis() < now + 200) looper.runOneTask()
            // If the 200 ms cut stopped the tasks early, the clock still moves to the target, and
            // the tasks left over run in the next round.
            if (SystemClock.uptimeMillis() < target) ShadowSystemClock.advanceBy(Duration.ofMillis(target - SystemClock.uptimeMillis()))
            last = now
            started()
            // a thread of the app that runs Java code (a network call, say) is busy; natively attached ones are not
            val busy = !looper.isIdle || Thread.getAllStackTraces().any { (thread, stack) ->
                thread !in idleThreads && thread != Thread.currentThread() && thread.state == Thread.State.RUNNABLE && stack.isNotEmpty()
            }
            if (busy) quiet = now
            // Settling ends after 300 ms without work once the waited time has passed, or at the
            // cap: after wait 2, not before 2 s and at most 4.5 s.
            if (now - quiet >= 300 && now - start >= waiting || now > end) break
            Thread.sleep(20)
        }
        waiting = 0
        if (ShadowToast.shownToastCount() > toasts) println("toast: ${ShadowToast.getTextOfLatestToast()}")
        toasts = ShadowToast.shownToastCount()
        if (activities.isEmpty()) println("the app has closed") else show()
    }

    /** Takes the activities the app has started: its own run on the stack, others find no app; ends finished ones. */
    private fun started() {
        while (true) {
            val intent = shadowOf(app).nextStartedActivity ?: break
            if (app.packageManager.resolveActivity(intent, 0)?.activityInfo?.packageName == app.packageName) {
                // The activity below is paused and stopped, as one covered by a new activity is on
                // a phone.
                activities.lastOrNull()?.pause()?.stop()
                open(intent)
            } else if (intent.action == "android.content.pm.action.REQUEST_PERMISSIONS") {
                println("the app asks for ${intent.getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES")?.joinToString()}: allow or deny")
            } else {
                @Suppress("DEPRECATION")
                val extras = intent.extras?.let { b -> b.keySet().joinToString { "$it=${b.get(it)}" } }
                println("intent for another app: action=${intent.action} data=${intent.data} extras={$extras}: no app answers it")
                other = intent
            }
        }
        val finished = activities.filter { it.get().isFinishing }
        if (finished.isEmpty()) return
        val wasTop = top
        for (done in finished) activities.getOrNull(activities.indexOf(done) - 1)?.let { caller ->
            runCatching { shadowOf(caller.get()).receiveResult(done.get().intent, shadowOf(done.get()).resultCode, shadowOf(done.get()).resultIntent) }
        }
        // Only the top one was resumed, so only it is paused and stopped before being destroyed.
        finished.forEach { (if (it == wasTop) it.pause().stop() else it).destroy() }
        activities -= finished.toSet()
        if (wasTop in finished && activities.isNotEmpty()) top.restart().resume()
    }

    private fun open(intent: Intent) {
        val name = app.packageManager.resolveActivity(intent, 0)!!.activityInfo.name
        @Suppress("UNCHECKED_CAST")
        activities += Robolectric.buildActivity(Class.forName(name) as Class<Activity>, intent).setup()
    }

    /** The shown windows' root views in the order they were added, so the topmost last. */
    private fun windows() = WindowManagerGlobal.getInstance().windowViews.filter { it.isAttachedToWindow && it.visibility == View.VISIBLE }

    /** The windows a finger reaches, topmost first: down to the first that takes all touches (a snackbar's does not). */
    private fun reachable() = windows().asReversed().let { shown ->
        shown.take(shown.indexOfFirst { (it.layoutParams as? WindowManager.LayoutParams)?.flags?.and(WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL) == 0 } + 1)
            .ifEmpty { shown }
    }

    /** The activity or dialog whose window this is, or the root view itself (a popup's). */
    private fun owner(window: View): Any {
        var callback = runCatching { ReflectionHelpers.getField<Window>(window, "mWindow").callback }.getOrNull()
        while (callback is WindowCallbackWrapper) callback = callback.wrapped
        return callback ?: window
    }

    /** The shown views under [view]; a menu item (a bottom navigation tab, say) counts as one view showing its title. */
    private fun views(view: View): List<View> = when {
        view.visibility != View.VISIBLE -> emptyList()
        view is ViewGroup && view !is MenuView.ItemView -> listOf(view) + (0 until view.childCount).flatMap { views(view.getChildAt(it)) }
        else -> listOf(view)
    }

    private fun text(view: View) = when (view) {
        is MenuView.ItemView -> view.itemData?.title?.toString()
        is TextView -> view.text.toString()
        is WebView -> Shadow.extract<ShadowPageWebView>(view).let { web ->
            (page(view) ?: web.given)?.replace(Regex("<(style|script)[\\s\\S]*?</\\1>|<[^>]*>"), " ")?.replace(Regex("\\s+"), " ")?.trim() ?: web.text()
        }
        else -> null
    }

    private fun idName(view: View) =
        if (view.id == View.NO_ID || view.id ushr 24 == 0) null else runCatching { app.resources.getResourceEntryName(view.id) }.getOrNull()

    private fun find(name: String) = reachable().flatMap { views(it) }.firstOrNull {
        // The first match wins, the topmost window first and in tree order, so a text shown twice
        // picks the upper one.
        name == text(it) || name == idName(it) || (it is EditText && name == it.hint?.toString())
    } ?: throw Miss("no view shows \"$name\"")

    /** Clicks the view, or the nearest clickable view around it, or the list item it is in, as a finger would. */
    private fun tap(view: View) {
        var v = view
        while (!v.isClickable) {
            val parent = v.parent as? View ?: break
            if (parent is AdapterView<*>) {
                val position = parent.getPositionForView(v)
                parent.performItemClick(v, position, parent.getItemIdAtPosition(position))
                return
            }
            v = parent
        }
        v.performClick()
    }

    /** The card of backend.json with its sectors' keys and balance 0 (the server keeps no images); it keeps what is written. */
    private fun card(number: String) = cards.getOrPut(number) {
        val data = server.list("transportCards").firstOrNull { it["number"].asString == number }
            ?: throw Miss("backend.json has no transport card $number")
        // Each sector gets 48 zero bytes, three blocks of 16, hence the balance 0.
        data["sectors"].asJsonArray.map { it.asJsonObject }.fold(FakeMifareCard(server.hex(data["uid"].asString))) { card, s ->
            card.sector(s["sector"].asInt, server.hex(s["key"].asString), ByteArray(48))
        }
    }

    /** Prints the topmost window's texts and draws the shown windows (laid out by Robolectric) to the next PNG. */
    private fun show() {
        val windows = windows()
        for (window in reachable()) {
            println("--- ${owner(window)::class.java.name}")
            for (v in views(window)) {
                val id = idName(v)?.let { "  #$it" } ?: ""
                if (v is EditText) println("  [${v.text}] (hint: ${v.hint ?: ""})${v.error?.let { " (error: $it)" } ?: ""}$id") else if (!text(v).isNullOrEmpty()) println("  ${text(v)}$id")
            }
        }
        val metrics = app.resources.displayMetrics
        val bitmap = Bitmap.createBitmap(metrics.widthPixels, metrics.heightPixels, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap).apply { drawColor(Color.BLACK) }
        for (window in windows) {
            val params = window.layoutParams as? WindowManager.LayoutParams ?: WindowManager.LayoutParams()
            // Dimming darkens what the earlier windows drew before this window draws over it.
            if (params.flags and WindowManager.LayoutParams.FLAG_DIM_BEHIND != 0) canvas.drawColor(Color.argb((params.dimAmount * 255).toInt(), 0, 0, 0))
            // the window manager's place for the window (Robolectric lays each out at 0,0)
            val at = Rect().also { Gravity.apply(params.gravity, window.width, window.height, Rect(0, 0, bitmap.width, bitmap.height), params.x, params.y, it) }
            canvas.save()
            canvas.translate(at.left.toFloat(), at.top.toFloat())
            window.draw(canvas)
            canvas.restore()
        }
        val file = File(screens, "%03d.png".format(++shots))
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println(file.path)
    }

    companion object {
        private val READER_KEY = SecretKeySpec(ByteArray(32) { 0x42 }, "HmacSHA256")
        private val PERSO_KEY = SecretKeySpec(ByteArray(16) { 0x24 }, "AES")

        /** Runs the phone through JUnit, as Robolectric's sandbox comes with its runner; exits with 1 if the app crashed. */
        @JvmStatic
        fun main(args: Array<String>) {
            System.setProperty("robolectric.usePreinstrumentedJars", "false")
            val result = JUnitCore().run(Phone::class.java)
            result.failures.forEach { println("the phone stopped: ${it.trace}") }
            exitProcess(if (result.wasSuccessful()) 0 else 1)
        }
    }
}
