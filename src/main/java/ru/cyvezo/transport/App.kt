/*
 * An application class that keeps a static handle to itself and, in its companion, the app-wide
 * state of the phone's card emulation. onCreate stores the instance before anything else, so
 * getContext and every property built on it only work after that; initialize then registers the
 * crypto provider. The card fields are plain statics that readers and screens share. setCardStatus
 * updates the raw cardState and also posts it to cardStates for observers. processingCards is
 * touched under the companion object's lock by isExcluded and addProcessingCard.
 */
package ru.cyvezo.transport

import android.app.Activity
import android.app.Application
import android.content.Context
import android.net.ConnectivityManager
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.lifecycle.MutableLiveData
import androidx.work.Configuration
import app.ui.AppComponents
import card.mifare.AppConfig
import dagger.hilt.internal.GeneratedComponentManager
import java.lang.ref.WeakReference
import java.security.Security
import org.spongycastle.jce.provider.BouncyCastleProvider
import prefs.UserPrefs
import ru.cyvezo.transport.utils.Settings

class App : Application(), Configuration.Provider, GeneratedComponentManager<Any> {

    override fun onCreate() {
        super.onCreate()
        // Set first: getContext, isConnected and setTextColor read it, and reading the lateinit
        // before this throws.
        instance = this
        initialize()
    }

    /**
     * WorkManager takes its configuration from here; it is the library default with nothing
     * customised.
     */
    override fun getWorkManagerConfiguration() = Configuration.Builder().build()

    /** What Hilt's fragment code asks the application for (see AppComponents). */
    override fun generatedComponent(): Any = AppComponents

    companion object {
        private lateinit var instance: App
        /**
         * Weak, so a finished activity can still be collected; currentActivity then reads null.
         */
        private var activityRef = WeakReference<Activity>(null)

        @JvmStatic
        fun getContext(): Context = instance.applicationContext

        val currentActivity: Activity? get() = activityRef.get()

        fun setCurrentActivity(activity: Activity?) {
            activityRef = WeakReference(activity)
        }

        /** Registers the SpongyCastle provider "SC" that the card and session crypto ask for. */
        fun initialize() {
            // Checked first, so calling initialize again adds no second provider under the same
            // name.
            if (Security.getProvider(BouncyCastleProvider.PROVIDER_NAME) == null) {
                Security.addProvider(BouncyCastleProvider())
            }
        }

        /**
         * Uses the deprecated activeNetworkInfo; no active network reads as not connected.
         */
        @Suppress("DEPRECATION")
        val isConnected: Boolean
            get() = (getContext().getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager)
                .activeNetworkInfo?.isConnected == true

        var isForeground = false
        var isFirstOpen = true
        var fastPay = false

        val isAuthEnabled: Boolean get() = AppConfig.isEnabled()
        val isAuthorized: Boolean get() = AppConfig.AppConfigStore.isAuthorized()

        /** The phone card's state as readers use it: 0 waiting, 1 read, 2 written, 3 done, -1 off, -2 error. */
        @Volatile
        var cardState = 0
            /**
             * Writes go through setCardStatus so that cardStates gets the same value.
             */
            private set

        /** Set while the next reader session must pass the card checks at SELECT MF. */
        @Volatile
        var checkRequired = true

        /** Set when a reader read or wrote the phone card, so the card screens reload it. */
        @Volatile
        var cardDataChanged = false

        /** The card operation running now; virtual-card work waits until it is over. */
        var currentOperation: String? = null

        var pendingCardTag: Any? = null

        /** Cards that the app is processing; the periodic checks leave them alone. */
        val processingCards = HashSet<String>()

        /** [cardState] as the card screens follow it. */
        val cardStates = MutableLiveData<Int>()

        /**
         * postValue lets this run off the main thread; observers get the value later on the main
         * thread, and quick successive calls may deliver only the last one.
         */
        fun setCardStatus(status: Int) {
            cardState = status
            cardStates.postValue(status)
        }

        fun resetCardState() = setCardStatus(0)

        /** Whether the phone may answer readers at all: virtual cards are on and the card was not switched off. */
        fun isReady() = cardState != -1 && AppConfig.virtualCardsAvailable()

        /**
         * Uses the same lock, the companion object, as addProcessingCard.
         */
        fun isExcluded(vid: String) = synchronized(this) { vid in processingCards }

        /**
         * Returns false when vid was already in the set.
         */
        fun addProcessingCard(vid: String) = synchronized(this) { processingCards.add(vid) }

        /** A card's server check is over: the card screens have reloaded the cards. */
        fun onCardProcessed() {
            cardDataChanged = false
        }

        /** The region's virtual cards act on the screen's buttons (card info, restore, extend); otherwise they only show their state. */
        val isAsimMode: Boolean get() = Settings.getBoolean("features", "asim-mode", false)

        /** Whether [vid] is shown as a demo card; the app's demo switch applies to every card. */
        @Suppress("UNUSED_PARAMETER")
        fun isDemoMode(vid: String) = UserPrefs.isDemoMode()

        /** A card the server froze (status -2 or 3) answers no reader. */
        fun isCardLocked(vid: String) = CityExport.instance.cardWorker().getCardLastStatus(vid).let { it == -2 || it == 3 }

        /**
         * The same check as the virtual-card half of isReady.
         */
        val cardProfilesEnabled: Boolean get() = AppConfig.virtualCardsAvailable()

        /** The device's sign-in secret, handed to the background card check with the public key. */
        fun getMagic() = AppConfig.currentDeviceId

        fun setTextColor(colorRes: Int, view: TextView) {
            // The colour is resolved through the application context, so the application's theme
            // applies, not an activity's.
            view.setTextColor(ContextCompat.getColor(getContext(), colorRes))
        }
    }
}
