/*
 * Keeps each card's state as separate keys in one preferences file and rebuilds objects from JSON
 * on every read. Server results come in only through updateCardNumber and syncCards, which fetch
 * first and then write everything in one edit.
 */
package ru.cyvezo.transport.virtualcard

import android.content.Context
import android.graphics.Color
import card.mifare.AppConfig
import card.mifare.DateUtils
import com.google.gson.Gson
import java.io.ByteArrayOutputStream
import java.util.concurrent.TimeUnit
import javax.crypto.Cipher
import ru.cyvezo.transport.App
import ru.cyvezo.transport.utils.SettingsKeys

/**
 * The user's virtual cards, kept in the region and user's virtual-card preferences: the vids ("|"-separated), the
 * selected vid, and per vid the card image, number, profile and last server status with its time. A change
 * count in the same file tells the reader of the selected card, through [checkSelectedCardValueValid], when it went
 * stale: whoever else reads the store leaves that alone.
 */
class VirtualCipurseCardWorkerImpl : VirtualCipurseCardWorker {
    private val gson = Gson()
    /**
     * Starts at -1, which no stored count equals, so the first validity check reports the selected
     * card as stale.
     */
    private var loaded = -1L

    /**
     * This getter reads AppConfig on every use, so a change of region or whiteLabel switches the
     * file without needing a new instance.
     */
    private val prefs
        get() = App.getContext().getSharedPreferences(
            SettingsKeys.getRegionalVCardGroupName(AppConfig.region, AppConfig.whiteLabel), Context.MODE_PRIVATE)

    /**
     * The isNotEmpty check keeps an empty string from splitting into one empty vid; for example,
     * a|b gives [a, b].
     */
    private fun list(key: String) = prefs.getString(key, null)?.takeIf { it.isNotEmpty() }?.split("|") ?: emptyList()

    private fun changes() = prefs.getLong("virtual-card-changes", 0)

    private fun card(vid: String) = prefs.getString("virtual-card-image-$vid", null)?.let { gson.fromJson(it, VirtualCard::class.java) }

    private fun profiles() = gson.fromJson(prefs.getString("virtual-card-profiles", "[]"), Array<CardProfile>::class.java)

    override fun getUserCardsList() = list("virtual-card-user-set")

    override fun getUpdatedCardList() = list("virtual-card-updated-list")

    override fun putToUpdatedCardList(vid: String) {
        // Removing before appending moves a vid to the end without duplicates: adding a to [a, b]
        // gives [b, a].
        prefs.edit().putString("virtual-card-updated-list", (getUpdatedCardList() - vid + vid).joinToString("|")).apply()
    }

    override fun getSelectedCard(): VirtualCard? = prefs.getString("virtual-card-selected", null)?.let(::card)

    /**
     * Compares first, then records: with loaded 3 and a count of 4 it returns false and sets
     * loaded to 4, so the next call returns true.
     */
    override fun checkSelectedCardValueValid() = changes().let { now -> (loaded == now).also { loaded = now } }

    override suspend fun selectCard(vid: String) {
        // Bumping the count marks the selected card as stale for its reader.
        prefs.edit().putString("virtual-card-selected", vid).putLong("virtual-card-changes", changes() + 1).apply()
    }

    override fun updateCard(card: VirtualCard) {
        // This check also records the count. If the instance was up to date (loaded 5, count 5),
        // its own write is taken as seen (count 6, loaded 6). If it was stale (loaded 4, count 5),
        // the next check still returns false.
        val current = checkSelectedCardValueValid()
        prefs.edit().putString("virtual-card-image-${card.vid}", gson.toJson(card)).putLong("virtual-card-changes", changes() + 1).apply()
        if (current) loaded = changes()
    }

    override fun getCardNumber(vid: String) = prefs.getString("virtual-card-number-$vid", null) ?: ""

    override fun findCardByNumber(number: String) = getCardVisualInfo(getUserCardsList().first { getCardNumber(it) == number })

    /** The card's number as its name, and its profile's colour (0 while the profile is unknown). */
    override fun getCardVisualInfo(vid: String) =
        VirtualCardVisualInfo(getCardNumber(vid), getCardColor(vid)?.default?.let(Color::parseColor) ?: 0)

    override fun getCardProfile(id: Int) = profiles().firstOrNull { it.id == id }

    /**
     * Matches a colour id among all the profiles' colours, not a profile id, and throws
     * NoSuchElementException when none matches.
     */
    override fun getCardColor(id: Int) = profiles().mapNotNull { it.color }.first { it.id == id }

    override fun getCardColor(vid: String) = getCardProfile(prefs.getInt("virtual-card-profile-$vid", 0))?.color

    override fun getCardLastStatus(vid: String) = prefs.getInt("virtual-card-status-$vid", 0)

    override fun getCardLastStatusTime(vid: String?) = prefs.getLong("virtual-card-status-time-$vid", 0)

    override fun getCardExpdate(vid: String) = card(vid)?.expDate

    /** Expired once the date has passed, limited in its last 30 days; no date, or one not in the server's form, sets no limit. */
    override fun cardExpDateValid(expDate: String?): VirtualCardExpDateStatus {
        // A null or negative time means no limit. With 10 days left, left is about 864,000,000 ms,
        // which is under the 2,592,000,000 ms of 30 days, so the result is LIMITED.
        val left = (expDate?.let(DateUtils::toMillis)?.takeIf { it >= 0 } ?: return VirtualCardExpDateStatus.NO_LIMIT) - System.currentTimeMillis()
        return when {
            left < 0 -> VirtualCardExpDateStatus.EXPIRED
            left < TimeUnit.DAYS.toMillis(30) -> VirtualCardExpDateStatus.LIMITED
            else -> VirtualCardExpDateStatus.NO_LIMIT
        }
    }

    override fun cardFullDataPresent(card: VirtualCard) = card.file5F01 != null && card.file5F02 != null && card.file5F03 != null

    override fun cardFullDataPresent(vid: String?) = vid?.let(::card)?.let(::cardFullDataPresent) ?: false

    override suspend fun getPCardInfoDetail(vid: String) = readPCardInfoDetail(vid)

    override suspend fun getPCardPhoto(vid: String) = readPCardPhoto(vid)

    /**
     * The image, number, user set and count are written in one edit and applied before syncCards,
     * because syncCards finds each server card by its stored number.
     */
    override suspend fun updateCardNumber(operationId: Int, number: String) {
        val card = VirtualCardApi.getOperationCard(operationId)
        val edit = prefs.edit().putString("virtual-card-image-${card.vid}", gson.toJson(card))
            .putString("virtual-card-number-${card.vid}", number)
            .putString("virtual-card-user-set", (getUserCardsList() - card.vid + card.vid).joinToString("|"))
            .putLong("virtual-card-changes", changes() + 1)
        // The first card added becomes the selected card; an existing selection stays.
        if (prefs.getString("virtual-card-selected", null) == null) edit.putString("virtual-card-selected", card.vid)
        edit.apply()
        syncCards(listOf(card.vid))
    }

    override suspend fun syncCards(vids: List<String>) {
        // Both requests run before the edit is applied, so if either one fails, the store is left
        // unchanged.
        val cards = VirtualCardApi.getCardList()
        val edit = prefs.edit().putString("virtual-card-profiles", gson.toJson(VirtualCardApi.loadCardProfiles()))
        for (vid in vids) {
            // A vid whose number is not in the server's list keeps its old status, time and
            // profile, but still leaves the updated list below.
            val card = cards.firstOrNull { it.number == getCardNumber(vid) } ?: continue
            edit.putInt("virtual-card-status-$vid", card.status).putLong("virtual-card-status-time-$vid", System.currentTimeMillis())
            card.profile?.let { edit.putInt("virtual-card-profile-$vid", it) }
        }
        edit.putString("virtual-card-updated-list", (getUpdatedCardList() - vids.toSet()).joinToString("|")).apply()
    }

    override suspend fun cardsPreload() = syncCards(getUserCardsList())

    /** Decrypts in 1 KB steps, for ciphers whose one-shot doFinal fails on large input. */
    fun streamEncDec(data: ByteArray, cipher: Cipher): ByteArray {
        val out = ByteArrayOutputStream()
        // Feeds the data in 1024-byte slices, so 2,500 bytes go in as 1024, 1024 and 452, and then
        // doFinal adds the rest. update may return null when it has no output yet. The cipher must
        // already be initialised.
        for (i in data.indices step 1024) cipher.update(data, i, minOf(1024, data.size - i))?.let(out::write)
        out.write(cipher.doFinal())
        return out.toByteArray()
    }
}
