/*
 * Ends the loading overlay when the map camera's animation ends either way.
 */
package app.ui

import com.google.android.gms.maps.GoogleMap
import ru.cyvezo.transport.activity.NewMainActivity

/** The map's camera has reached (or given up) the service points' bounds: the loading overlay goes. */
class CameraAnimationCallback(private val owner: MapFragment) : GoogleMap.CancelableCallback {
    /**
     * Does nothing unless the fragment is attached to a NewMainActivity.
     */
    override fun onFinish() {
        (owner.activity as? NewMainActivity)?.loadingEnd()
    }

    /**
     * A cancelled animation ends the overlay too.
     */
    override fun onCancel() = onFinish()
}
