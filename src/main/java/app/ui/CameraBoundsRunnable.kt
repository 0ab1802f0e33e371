/*
 * Animates the map camera so the given bounds fit a width-by-height area with padding, once this
 * runnable runs.
 */
package app.ui

import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.model.LatLngBounds

class CameraBoundsRunnable(
    private val owner: MapFragment,
    private val bounds: LatLngBounds,
    private val width: Int,
    private val height: Int,
    private val padding: Int
) : Runnable {
    override fun run() {
        val update = CameraUpdateFactory.newLatLngBounds(
            this.bounds,
            this.width,
            this.height,
            this.padding,
        )
        // The !! throws NullPointerException if the owner's map is still null when this runs.
        owner.googleMap!!.animateCamera(update, CameraAnimationCallback(owner))
    }
}
