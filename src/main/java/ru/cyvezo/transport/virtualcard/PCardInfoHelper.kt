/*
 * Reads what is stored about a card's owner: the personal record, found by hashing the vid into a
 * card id, and the field titles, which are kept in a separate preferences file.
 */
package ru.cyvezo.transport.virtualcard

import android.content.Context
import app.repository.VirtualCardFieldService
import card.mifare.AppConfig
import card.mifare.Base64Codec
import card.mifare.Base64Helper
import java.security.MessageDigest
import ru.cyvezo.transport.App
import ru.cyvezo.transport.utils.SettingsKeys

/** The stored personal data of a card: kept encrypted under its card id, with the field titles the server named. */
object PCardInfoHelper {
    /** The card id that names a card's keys and personal entries: Base64 of SHA-256 over the vid's bytes. */
    fun pcardId(vid: String): String = Base64Helper.encode(MessageDigest.getInstance("SHA-256", "SC").digest(Base64Codec.decodeVid(vid)))

    /**
     * The file is chosen by AppConfig.regionCode and groupCode, and the key is personal-card-info-
     * followed by the card id; the result is null when nothing is stored.
     */
    fun getPCardInfoData(vid: String): String? = App.getContext()
        .getSharedPreferences(SettingsKeys.getRegionalVCardGroupName(AppConfig.regionCode, AppConfig.groupCode), Context.MODE_PRIVATE)
        .getString("personal-card-info-" + pcardId(vid), null)

    /**
     * Returns every entry of the field-names file, with each value turned into text by toString.
     */
    fun getFieldsNames(): Map<String, String> = App.getContext()
        .getSharedPreferences(VirtualCardFieldService.group, Context.MODE_PRIVATE).all.mapValues { it.value.toString() }
}
