/*
 * Routes an incoming link string to a screen of the main activity, checking feature flags and
 * login state before it navigates. process scans a fixed list of path markers in order and returns
 * true only when it has told the activity to move. The two is-checks let callers classify a URL
 * before routing it. The virtual-card issue branch reads stored preferences through
 * App.getContext().
 */
package ru.cyvezo.transport.adapters

import android.content.Context
import androidx.annotation.Keep
import card.mifare.AppConfig
import card.mifare.FeatureFlags
import ru.cyvezo.transport.App
import ru.cyvezo.transport.BuildConfig
import ru.cyvezo.transport.activity.NewMainActivity
import ru.cyvezo.transport.utils.SettingsKeys

@Keep
object DeeplinkRouter {
    /**
     * True only when url starts with the literal prefix "transpay-40".
     */
    fun isInnerDeeplink(url: String): Boolean {
        return (
            url.startsWith("transpay-40") || url.startsWith("transpay-40")
        )
    }

    /**
     * Both conditions must hold, so with the services flag off, or with BASE_URLS empty, this is
     * false for every url.
     */
    fun isServiceDeeplink(url: String): Boolean =
        FeatureFlags.isServicesEnabled() && BuildConfig.BASE_URLS.any { url.startsWith(it) }

    fun process(deeplink: String, activity: NewMainActivity): Boolean {
        when {
            deeplink.contains("://main") -> {
                if (FeatureFlags.isMainEnabled()) {
                    activity.selectHome()
                    return true
                }
            }
            deeplink.contains("://balance") -> {
                if (FeatureFlags.isBalanceEnabled()) {
                    activity.openCardTab()
                    return true
                }
            }
            deeplink.contains("://virtual/issue") -> {
                if (FeatureFlags.isVirtualCardsEnabled() && FeatureFlags.isVirtualCardIssueEnabled()) {
                    // The preference group name depends on region and user, so each region and
                    // user pair reads its own stored set.
                    val key = SettingsKeys
                        .getRegionalVCardGroupName(AppConfig.regionId, AppConfig.userId)
                    val str = App.getContext().getSharedPreferences(key, Context.MODE_PRIVATE).getString("virtual-card-user-set", null)
                    // split always returns at least one element, even for an empty string, so
                    // goToHomeFragment runs only when the key is absent and str is null; any
                    // stored value, "" included, opens the card tab.
                    if ((str?.split("|") ?: emptyList()).isEmpty()) {
                        activity.goToHomeFragment(true)
                    } else {
                        activity.openCardTab(null, true)
                    }
                    return true
                }
            }
            deeplink.contains("://virtual/list") -> {
                if (FeatureFlags.isVirtualCardsEnabled()) {
                    activity.openCardTab()
                    return true
                }
            }
            deeplink.contains("://history") -> {
                // History needs a logged-in user, the history flag, and at least one of operations
                // or trips enabled.
                if (AppConfig.AppConfigStore.isLoggedIn() &&
                    ((FeatureFlags.isOperationsEnabled() || FeatureFlags.isTripsEnabled()) && FeatureFlags.isHistoryEnabled())
                ) {
                    activity.goToCard()
                    return true
                }
            }
            deeplink.contains("://maps") -> {
                if (FeatureFlags.isMapsEnabled()) {
                    activity.selectMap()
                    return true
                }
            }
            deeplink.contains("://news") -> {
                if (FeatureFlags.isNewsEnabled()) {
                    activity.openDrawerItem(14)
                    return true
                }
            }
            deeplink.contains("://faq") -> {
                if (FeatureFlags.isFaqEnabled()) {
                    activity.openDrawerItem(15)
                    return true
                }
            }
            deeplink.contains("://about") -> {
                activity.openDrawerItem(16)
                return true
            }
            deeplink.contains("://profile") -> {
                activity.goToProfile()
                return true
            }
            deeplink.contains("://support") -> {
                activity.openDrawerItem(17)
                return true
            }
            // Opens the same drawer item as support first, then shows the feedback screen on top
            // of it.
            deeplink.contains("://feedback") -> {
                activity.openDrawerItem(17)
                activity.goToFeedbackFragment(false)
                return true
            }
            deeplink.contains("://services") -> {
                if (FeatureFlags.isServicesEnabled()) {
                    activity.selectServices()
                    return true
                }
            }
            deeplink.contains("://signup") -> {
                // Signup is routed only for a logged-out user; for a logged-in user the link is
                // reported as unhandled.
                if (!AppConfig.AppConfigStore.isLoggedIn()) {
                    activity.goToSignupFragment(false)
                    return true
                }
            }
        }
        return false
    }
}
