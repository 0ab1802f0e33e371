package ru.cyvezo.transport.activity

import androidx.appcompat.widget.d_2
import kotlin.jvm.internal.Ref
import ru.cyvezo.transport.api.models.map.MapListItem
import ru.cyvezo.transport.utils.SettingsKeys
import helpers.Session

/** The city picked in the city sheet: it is saved for the region, and Home comes back for that city. */
class `NewMainActivity$h`(
    private val selected: Ref.ObjectRef<MapListItem>,
    private val activity: NewMainActivity,
) : (MapListItem) -> Unit {
    override fun invoke(city: MapListItem) {
        selected.element = city
        d_2.u(SettingsKeys.getRegionalSettingsGroupName(Session.region), 0, "city", city.id)
        activity.cityPickerSheet?.dismiss()
        activity.newsViewModel.loadNews()
        if (activity.hasMenuItem(activity.homeMenuId)) activity.goToHomeFragment(false)
    }
}
