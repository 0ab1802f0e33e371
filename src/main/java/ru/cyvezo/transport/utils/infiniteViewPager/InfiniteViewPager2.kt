/*
 * Shows a ViewPager2 that wraps from its last page to its first and back, and it expects the
 * adapter to hold two padding pages: position 0 mirrors the last real page, and position itemCount
 * - 1 mirrors the first. setAdapter shows position 1 and attaches a listener to the pager's inner
 * RecyclerView that jumps off a padding page onto the matching real page. currentItem maps pager
 * positions back to zero-based real indices. itemCount is captured in setAdapter, so later size
 * changes in the adapter are not seen.
 */
package ru.cyvezo.transport.utils.infiniteViewPager

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.FrameLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import ru.cyvezo.transport.R

class InfiniteViewPager2 : FrameLayout
{
    constructor(context: Context) : this(context, null)
    constructor(context: Context, attrs : AttributeSet?) : super(context, attrs)
    {
        LayoutInflater
            .from(context)
            .inflate(R.layout.just_viewpager2, this, true)
    }

    // Lazy because property initializers run before the constructor body inflates the layout, so
    // an eager findViewById would find nothing.
    private val viewPager2Lazy = lazy { findViewById<ViewPager2>(R.id.view_pager_infinite) }
    private val viewPager2 by viewPager2Lazy

    // The inner RecyclerView is taken as the pager's first child.
    private val internalRecyclerViewLazy = lazy { viewPager2.getChildAt(0) as RecyclerView }
    private val internalRecyclerView by internalRecyclerViewLazy

    var itemCount = 0

    private var scrollListener: RecyclerView.OnScrollListener? = null

    // Holds its own copy of the page count from the time the adapter was set.
    private inner class InfiniteScrollListener(
        val itemCount: Int,
        val layoutManager: LinearLayoutManager
    ) : RecyclerView.OnScrollListener()
    {
        override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int)
        {
            super.onScrolled(recyclerView, dx, dy)

            val firstItem = layoutManager.findFirstVisibleItemPosition()
            val lastItem = layoutManager.findLastVisibleItemPosition()

            // With itemCount 5, positions 1 to 3 are real. If position 4 (the copy of page 1) is
            // first visible while moving forward, the pager jumps to 1; if position 0 (the copy of
            // page 3) is last visible while moving back, it jumps to 3.
            when
            {
                firstItem == itemCount - 1 && dx > 0 -> recyclerView.scrollToPosition(1)
                lastItem == 0 && dx < 0 -> recyclerView.scrollToPosition(itemCount - 2)
            }
        }
    }

    fun <T : RecyclerView.ViewHolder> setAdapter(adapter: RecyclerView.Adapter<T>)
    {
        viewPager2.adapter = adapter
        // Set after the adapter so that position 1, the first real page, is shown instead of the
        // padding page at 0; false skips the animation.
        viewPager2.setCurrentItem(1, false)
        itemCount = adapter.itemCount

        // The listener of a previous adapter goes, so only the current page count wraps.
        scrollListener?.let(internalRecyclerView::removeOnScrollListener)
        scrollListener = InfiniteScrollListener(itemCount,
            internalRecyclerView.layoutManager as LinearLayoutManager)
        internalRecyclerView.addOnScrollListener(scrollListener!!)
    }

    // Padding pages report the real page they mirror.
    val currentItem : Int
        get() = when (viewPager2.currentItem)
        {
            // With itemCount 5, position 0 gives 2, position 4 gives 0, and positions 1 to 3 give
            // 0 to 2.
            0 -> itemCount - 3
            itemCount - 1 -> 0
            else -> viewPager2.currentItem - 1
        }
}
