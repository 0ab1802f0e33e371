/*
 * Wraps a LocationSource of this package's data type so it can be used wherever the imported
 * LocationSource interface is expected, forwarding every call to the wrapped source.
 */
package ru.rustore.geo

import ru.brisarex.geo.data.LocationSource
import ru.brisarex.geo.data.MapError
import ru.brisarex.geo.data.MapLocation
import ru.rustore.geo.internal.GeoConverter

class LocationSourceAdapter(
    private val externalLocationSource: ru.rustore.geo.data.LocationSource,
) : LocationSource {
    override fun activate() {
        externalLocationSource.activate()
    }

    override fun activate(listener: (MapLocation) -> Unit) {
        // Each location is converted by GeoConverter before the caller's listener receives it.
        externalLocationSource.activate { mapLocation -> listener(GeoConverter.convertMapLocation(mapLocation)) }
    }

    override fun deactivate() {
        externalLocationSource.deactivate()
    }

    override fun setMapErrorListener(onMapError: (MapError) -> Unit) {
        externalLocationSource.setMapErrorListener { mapError -> onMapError(GeoConverter.convertMapError(mapError)) }
    }
}
