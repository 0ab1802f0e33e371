/*
 * Waits 200 ms, then reloads the virtual card adapter and refreshes all cards in the view model.
 * It shows the tab layout only when there is more than one card, and in that case scrolls to the
 * default position.
 */
package app.ui

import android.view.View
import card.mifare.AppLogger
import kotlinx.coroutines.delay

/**
 * Обновление табов виртуальных карт.
 */
class VirtualCardTabsUpdate(private val fragment: VirtualCardFragment) {
    
    suspend fun update() {
        // Небольшая задержка перед обновлением
        try {
            // If the coroutine is cancelled during the delay, the exception is caught and the
            // views are not touched.
            delay(200)
        } catch (e: Exception) {
            return
        }
        
        try {
            fragment.virtualCardAdapter.reloadItems()
            fragment.virtualCardAdapter.notifyDataSetChanged()
            
            // Обновление данных ViewModel
            val viewModel = fragment.viewModel()
            viewModel.refreshAllCards(false)
            
            // Обновляем видимость TabLayout
            fragment.tabLayout.visibility = if (fragment.virtualCardAdapter.itemCount > 1) View.VISIBLE else View.GONE
            
            // Прокрутка к текущей карте
            if (fragment.virtualCardAdapter.itemCount > 1) {
                AppLogger.Logger.log("CARD-SCROLLER", "SET 1", false)
                fragment.cardScroller.setCurrentItem(fragment.defaultPosition(), true)
            }
            
            // Visibility is set again after the scroll by the same rule, using the item count at
            // that moment.
            fragment.tabLayout.visibility = if (fragment.virtualCardAdapter.itemCount <= 1) View.GONE else View.VISIBLE
        } catch (_: Exception) { }
    }
}
