/*
 * One class serves as every LiveData observer and bottom-navigation listener the main activity
 * needs, and switches on kind to decide what a change means. A city list replaces the activity's
 * map items, and loading changes call back into the activity. A work-status list starts a
 * BackgroundWorkStatusUpdater in the card view model's scope, and a true server flag reloads
 * region, news and services. Both tab callbacks go to the activity's onNavigationItemSelected, so
 * tapping the current tab again acts the same as choosing it.
 */
package screens

import android.view.MenuItem
import androidx.lifecycle.Observer
import androidx.lifecycle.viewModelScope
import androidx.work.WorkInfo
import com.google.android.material.navigation.NavigationBarView
import kotlinx.coroutines.launch
import ru.cyvezo.transport.activity.NewMainActivity
import ru.cyvezo.transport.api.models.map.MapListItem
import ru.cyvezo.transport.fragment.BackgroundWorkStatusUpdater
import work.WorkTags

/**
 * The main activity's observers and tab listeners, by [kind]: 0 the region's cities, 1-4 loading states, 5-7 the
 * virtual-card work (update, sync, status), 9 the server coming back, 10 a tab tapped again, 11 a tab chosen.
 */
class MainActivityObserver(private val activity: NewMainActivity, private val kind: Int) :
    Observer<Any?>, NavigationBarView.OnItemReselectedListener, NavigationBarView.OnItemSelectedListener {

    @Suppress("UNCHECKED_CAST")
    override fun onChanged(value: Any?) {
        when (kind) {
            0 -> {
                // A value that is not a list, null included, leaves the map items as they are. An
                // empty list is stored but does not show the home toolbar.
                val cities = value as? List<MapListItem> ?: return
                activity.mapItems = cities
                if (cities.isNotEmpty()) activity.homeFragment?.showHomeToolbar()
            }
            in 1..4 -> activity.onLoadingStateChanged()
            in 5..7 -> {
                // No user work at all is user work no longer pending, so the first sync pass can start.
                val state = (value as? List<WorkInfo>)?.firstOrNull()?.state ?: if (kind == 5) WorkInfo.State.SUCCEEDED else return
                // Kinds 5, 6 and 7 map to the user, synchronization and activation tags.
                val tag = when (kind) {
                    5 -> WorkTags.userTag()
                    6 -> WorkTags.synchronizationTag()
                    else -> WorkTags.activationTag()
                }
                val model = activity.virtualCardViewModel
                // The update runs in the view model's scope, so it outlives this callback and is
                // cancelled when the model is cleared.
                model.viewModelScope.launch { BackgroundWorkStatusUpdater(tag, model, state).run() }
            }
            // Only an explicit true starts the reloads; false or null does nothing.
            9 -> if (value == true) {
                activity.regionMapViewModel.loadRegion()
                activity.newsViewModel.loadNews()
                activity.servicesViewModel.loadServices()
            }
        }
    }

    override fun onNavigationItemReselected(item: MenuItem) {
        activity.onNavigationItemSelected(item)
    }

    override fun onNavigationItemSelected(item: MenuItem) = activity.onNavigationItemSelected(item)
}
