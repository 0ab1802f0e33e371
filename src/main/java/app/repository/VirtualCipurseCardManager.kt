/*
 * Stores personal-card field titles in Settings and loads a title from the server by label.
 */
package app.repository

import app.cardrequest.CardFieldRequest
import card.mifare.AppConfig
import ru.cyvezo.transport.utils.Settings
import ru.cyvezo.transport.virtualcard.PCardInfoField

/** The titles of the personal-card fields, kept per region under each field's label. */
object VirtualCardFieldService {
    /**
     * Computed on every read, so a region change takes effect at once.
     */
    val group get() = "card-fields-${AppConfig.region}"

    /**
     * Duplicates are dropped: for [a, a, b] with b stored, the result is [a].
     */
    fun checkMissingFields(guids: List<String>) = guids.distinct().filter { Settings.getString(group, it) == null }

    /**
     * Titles already stored are overwritten.
     */
    fun updateFields(fields: List<PCardInfoField>) = fields.forEach { Settings.putString(group, it.label, it.name) }
}

class VirtualCipurseCardManager(private val cardFieldRequest: CardFieldRequest) {
    val cardService = VirtualCardFieldService

    /** The field's title from the server, or null when the server has none. */
    suspend fun fetchField(label: String): PCardInfoField? =
        cardFieldRequest.fetchCardField(label).data?.let { PCardInfoField(it.field, it.data) }
}
