package ru.brisarex.geo.mapssdk.eventbus

import android.os.Handler
import ru.brisarex.geo.mapssdk.map.event.MapViewEvent

/**
 * Carries the page's events from the web view's JS bridge to the map's listeners.
 */
internal class MapViewEventBus(callbackHandler: Handler) : BaseEventBus<MapViewEvent>(callbackHandler, MapViewEvent.Idle)
