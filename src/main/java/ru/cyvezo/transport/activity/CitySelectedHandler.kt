/*
 * A callback for the city sheet. It records the chosen city in the caller's shared Ref, saves its
 * id under the current region's settings group, closes the sheet, and reloads news and banners. If
 * the map screen is visible, its title is reset and the city change runs in the map's own scope.
 * Otherwise, when the menu has a Home item, Home is opened again.
 */
package ru.cyvezo.transport.activity

import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import app.ui.ChangeCityAction
import helpers.Prefs
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.launch
import ru.cyvezo.transport.R
import ru.cyvezo.transport.api.models.map.MapListItem
import ru.cyvezo.transport.fragment.BannersViewModel
import ru.cyvezo.transport.utils.SettingsKeys
import helpers.Session

/**
 * The city picked in the city sheet: it is saved for the region, its banners load, and the map shown reloads for it;
 * elsewhere Home comes back for that city.
 */
class CitySelectedHandler(
    private val selected: Ref.ObjectRef<MapListItem>,
    private val activity: NewMainActivity,
) : (MapListItem) -> Unit {
    override fun invoke(city: MapListItem) {
        // The caller holds the same Ref, so it sees the new city once this returns.
        selected.element = city
        Prefs.putInt(SettingsKeys.getRegionalSettingsGroupName(Session.region), 0, "city", city.id)
        activity.cityPickerSheet?.dismiss()
        activity.newsViewModel.loadNews()
        ViewModelProvider(activity)[BannersViewModel::class.java].loadBanners()
        val map = activity.mapFragment?.takeIf { it.isVisible }
        if (map != null) {
            activity.setTitleWithCity(activity.getString(R.string.appBarTitleServicePoints))
            map.lifecycleScope.launch { ChangeCityAction(map).run() }
        } else if (activity.hasMenuItem(activity.homeMenuId)) {
            activity.goToHomeFragment(false)
        }
    }
}
