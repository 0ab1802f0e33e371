/*
 * Lets the wrapped orientation source serve as the imported OrientationSource, forwarding activate
 * and deactivate to it.
 */
package ru.rustore.geo

import ru.brisarex.geo.data.OrientationSource
import ru.brisarex.geo.data.Vector3
import ru.rustore.geo.internal.GeoConverter

class OrientationSourceAdapter(
    private val externalSource: ru.rustore.geo.data.OrientationSource,
) : OrientationSource {

    override fun activate(listener: (Vector3) -> Unit) {
        // Every event is converted by GeoConverter into the imported Vector3 first.
        externalSource.activate { event ->
            listener(GeoConverter.convertVector3(event))
        }
    }

    override fun deactivate() {
        externalSource.deactivate()
    }
}
