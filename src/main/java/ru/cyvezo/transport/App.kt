package ru.cyvezo.transport

import android.app.Activity
import android.app.Application
import android.content.Context
import android.net.ConnectivityManager
import android.widget.TextView
import androidx.core.content.ContextCompat
import card.mifare.AppConfig
import java.lang.ref.WeakReference
import java.security.Security
import org.spongycastle.jce.provider.BouncyCastleProvider

class App : Application() {

    override fun onCreate() {
        super.onCreate()
        instance = this
        initialize()
    }

    companion object {
        private lateinit var instance: App
        private var activityRef = WeakReference<Activity>(null)

        @JvmStatic
        fun getContext(): Context = instance.applicationContext

        val currentActivity: Activity? get() = activityRef.get()

        fun setCurrentActivity(activity: Activity?) {
            activityRef = WeakReference(activity)
        }

        /** Registers the SpongyCastle provider "SC" that the card and session crypto ask for. */
        fun initialize() {
            if (Security.getProvider(BouncyCastleProvider.PROVIDER_NAME) == null) {
                Security.addProvider(BouncyCastleProvider())
            }
        }

        @Suppress("DEPRECATION")
        val isConnected: Boolean
            get() = (getContext().getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager)
                .activeNetworkInfo?.isConnected == true

        var isForeground = false
        var isFirstOpen = true
        var fastPay = false

        val isAuthEnabled: Boolean get() = AppConfig.isEnabled()
        val isAuthorized: Boolean get() = AppConfig.AppConfigStore.isAuthorized()

        fun setTextColor(colorRes: Int, view: TextView) {
            view.setTextColor(ContextCompat.getColor(getContext(), colorRes))
        }
    }
}
