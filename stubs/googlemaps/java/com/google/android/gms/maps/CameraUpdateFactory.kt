/*
 * Unlike the SDK's opaque CameraUpdate, this one keeps its arguments as comparable fields.
 */
package com.google.android.gms.maps

import com.google.android.gms.maps.model.LatLngBounds

/** Stand-in for the Google Maps SDK's camera update: the bounds to show in a viewport of width x height with padding. */
data class CameraUpdate(val bounds: LatLngBounds, val width: Int, val height: Int, val padding: Int)

/** Stand-in for the Google Maps SDK's factory of camera updates. */
object CameraUpdateFactory {
    @JvmStatic
    fun newLatLngBounds(bounds: LatLngBounds, width: Int, height: Int, padding: Int) = CameraUpdate(bounds, width, height, padding)
}
