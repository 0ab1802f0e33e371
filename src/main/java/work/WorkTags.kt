/*
 * Fixed names for the virtual-card work that MainActivityObserver watches with kinds 5 to 7.
 */
package work

/** Names (and tags) of the virtual-card work that the card screens follow. */
object WorkTags {
    fun userTag() = "virtual-card-user-work"

    fun synchronizationTag() = "virtual-card-sync-work"

    fun activationTag() = "virtual-card-activation-work"
}
