/*
 * Checks that formatHtmlDataBanner wraps banner HTML in a page carrying the app's text colour and
 * font. It also checks that InfiniteViewPager2 accepts a plain RecyclerView adapter, reports its
 * item count and starts on item 0. Pages is a minimal adapter whose items are full-size TextViews
 * each showing one string.
 */
package ru.cyvezo.transport.utils

import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import ru.cyvezo.transport.App
import ru.cyvezo.transport.utils.infiniteViewPager.InfiniteViewPager2

@RunWith(RobolectricTestRunner::class)
class BannerPagerTest {
    private class Pages(val pages: List<String>) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        override fun getItemCount() = pages.size
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = object : RecyclerView.ViewHolder(TextView(parent.context).apply {
            // ViewPager2 requires its pages to fill it, so both dimensions are MATCH_PARENT.
            layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        }) {}
        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            (holder.itemView as TextView).text = pages[position]
        }
    }

    @Test
    fun bannersArePagesInTheAppsColoursInALoopingPager() {
        val page = WebViewHelper.formatHtmlDataBanner("<p>Travel pass</p>")
        assertTrue(page.contains("<p>Travel pass</p>") && page.contains("color: #212121") && page.contains("opensans_light"))
        val pager = InfiniteViewPager2(App.getContext())
        pager.setAdapter(Pages(listOf("B", "A", "B", "A")))
        // Four items in and four reported: the count is not padded for looping.
        assertEquals(4, pager.itemCount)
        assertEquals(0, pager.currentItem)
    }
}
