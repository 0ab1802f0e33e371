/*
 * onCancel is never called here, while the SDK calls it when another camera move interrupts an
 * animation.
 */
package com.google.android.gms.maps

/**
 * Stand-in for the Google Maps SDK's map (play-services-maps is not served here): it records the camera updates it
 * is asked to animate to and ends each animation at once through the callback.
 */
class GoogleMap {
    val cameraUpdates = ArrayList<CameraUpdate>()

    fun animateCamera(update: CameraUpdate, callback: CancelableCallback?) {
        cameraUpdates += update
        callback?.onFinish()
    }

    interface CancelableCallback {
        fun onFinish()

        fun onCancel()
    }
}
