package com.google.android.gms.maps.model

/** Stand-in for the Google Maps SDK's point on the map. */
data class LatLng(val latitude: Double, val longitude: Double)

/** Stand-in for the Google Maps SDK's area between two corners. */
data class LatLngBounds(val southwest: LatLng, val northeast: LatLng)
