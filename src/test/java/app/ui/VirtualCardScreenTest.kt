package app.ui

import android.os.Looper
import androidx.recyclerview.widget.RecyclerView
import androidx.work.Configuration
import androidx.work.impl.WorkManagerImpl
import androidx.work.impl.utils.taskexecutor.WorkManagerTaskExecutor
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import ru.cyvezo.transport.App
import ru.cyvezo.transport.activity.NewMainActivity
import ru.cyvezo.transport.fragment.waitFor
import ru.cyvezo.transport.virtualcard.NUMBER
import ru.cyvezo.transport.virtualcard.VID
import ru.cyvezo.transport.virtualcard.putCardOnPhone
import ru.cyvezo.transport.virtualcard.signIn
import stubs.backend.BackendServer

@RunWith(RobolectricTestRunner::class)
class VirtualCardScreenTest {
    private val server = BackendServer().start()
    private lateinit var activity: NewMainActivity

    private fun cardScreen(): VirtualCardFragment2 {
        activity.goToMain()
        activity.openCardTab()
        shadowOf(Looper.getMainLooper()).idle()
        return activity.transportCardFragment!!.childFragmentManager.fragments.single() as VirtualCardFragment2
    }

    @Before
    fun setUp() {
        signIn(server)
        val config = Configuration.Builder().setExecutor(Runnable::run).setTaskExecutor(Runnable::run).build()
        WorkManagerImpl.setDelegate(WorkManagerImpl(App.getContext(), config, WorkManagerTaskExecutor(config.taskExecutor), true))
        activity = Robolectric.buildActivity(NewMainActivity::class.java).setup().get()
    }

    @After
    fun tearDown() {
        WorkManagerImpl.getInstance(App.getContext()).workDatabase.close()
        server.close()
        System.clearProperty("transport.api.url")
    }

    @Test
    fun thePagerShowsThePhonesCardsAndANewCardPage() {
        putCardOnPhone()
        val screen = cardScreen()
        waitFor { screen.virtualCardAdapter.itemCount == 2 }
        assertEquals(VID, screen.virtualCardAdapter.getCardKey(0))
        assertEquals("new", screen.virtualCardAdapter.getCardKey(1))
        val page = (screen.cardScroller.getChildAt(0) as RecyclerView).findViewHolderForAdapterPosition(0) as app.ui.faq.VirtualCardAdapter.Page
        assertEquals(NUMBER, page.number.text.toString())
    }
}
