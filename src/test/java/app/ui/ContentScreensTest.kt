package app.ui

import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import ru.cyvezo.transport.activity.NewMainActivity
import ru.cyvezo.transport.fragment.waitFor
import ru.cyvezo.transport.virtualcard.signIn
import stubs.backend.BackendServer

/** The texts of [view] and its children, in order. */
fun texts(view: View): List<String> = when (view) {
    is TextView -> listOf(view.text.toString())
    is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
    else -> emptyList()
}

@RunWith(RobolectricTestRunner::class)
class ContentScreensTest {
    private val server = BackendServer().start()
    private lateinit var activity: NewMainActivity

    private fun start() {
        signIn(server)
        activity = Robolectric.buildActivity(NewMainActivity::class.java).setup().get()
        activity.goToMain()
        waitFor { activity.homeFragment?.isVisible == true && activity.newsViewModel.news.value != null }
    }

    @After
    fun tearDown() {
        server.close()
        System.clearProperty("transport.api.url")
    }

    @Test
    fun j40HomeShowsTheNewsAndPinnedNews() {
        start()
        val home = activity.homeFragment!!
        waitFor { texts(home.requireView()).contains("Fares from January") }
        println(texts(home.requireView()))
        println(texts(activity.toolbar))
    }
}
