/*
 * All entries live in one Settings group. A slot key built from the user id, the card uid as hex
 * and the sector holds an operation id. Keys ending in that id hold the sector, type, card number
 * and both images as Base64. add writes the slot and every record, the getters read records back
 * by id, and remove clears them.
 */
package ru.cyvezo.transport.cache

import card.mifare.Base64Codec
import card.mifare.Base64Helper
import card.mifare.toHex
import ru.cyvezo.transport.utils.Settings

/**
 * The old and new images of sector writes not yet confirmed, kept across restarts in the "image-cache"
 * preferences, so that a card left with either image can be matched to its operation.
 */
object ImageCache {
    private const val GROUP = "image-cache"

    /**
     * Example: user 5, uid bytes 0A 1B and sector 3 give "operation-5-" followed by the uid's hex
     * form and "-3".
     */
    private fun slot(userId: Int, uid: ByteArray, sector: Int) = "operation-$userId-${uid.toHex()}-$sector"

    /**
     * Returns Int.MIN_VALUE when no operation is stored for this user, card and sector.
     */
    fun getOperationID(userId: Int, uid: ByteArray, sector: Int) = Settings.getInt(GROUP, slot(userId, uid, sector), Int.MIN_VALUE)

    /**
     * The !! throws when no image was stored under this id, for example after remove; getNImage
     * and getCardNumber behave the same way.
     */
    fun getOImage(id: Int) = Base64Codec.decode(Settings.getString(GROUP, "old-$id")!!)

    fun getNImage(id: Int) = Base64Codec.decode(Settings.getString(GROUP, "new-$id")!!)

    fun getCardNumber(id: Int) = Settings.getString(GROUP, "number-$id")!!

    fun getOperationType(id: Int) = Settings.getInt(GROUP, "type-$id")

    fun add(id: Int, userId: Int, uid: ByteArray, sector: Int, type: Int, number: String, oldImage: ByteArray, newImage: ByteArray) {
        // putInt takes the value first, then the group and key, unlike putString. A later add for
        // the same user, card and sector overwrites this slot, so the slot names the newest id.
        Settings.putInt(id, GROUP, slot(userId, uid, sector))
        Settings.putInt(sector, GROUP, "sector-$id")
        Settings.putInt(type, GROUP, "type-$id")
        Settings.putString(GROUP, "number-$id", number)
        Settings.putString(GROUP, "old-$id", Base64Helper.encode(oldImage))
        Settings.putString(GROUP, "new-$id", Base64Helper.encode(newImage))
    }

    fun remove(id: Int, userId: Int, uid: ByteArray, number: String) {
        val slot = slot(userId, uid, Settings.getInt(GROUP, "sector-$id"))
        // The slot is dropped only while it still names this id and the stored number matches. If
        // a newer add has taken the slot for the same card and sector, that newer entry survives.
        if (Settings.getInt(GROUP, slot, Int.MIN_VALUE) == id && Settings.getString(GROUP, "number-$id") == number) Settings.remove(GROUP, slot)
        listOf("sector-", "type-", "number-", "old-", "new-").forEach { Settings.remove(GROUP, "$it$id") }
    }
}
