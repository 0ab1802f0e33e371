/*
 * Contract for the virtual-card store: listing and selecting cards; reading their image, number,
 * profile, colour, status and expiry; and pulling fresh state from the server through the suspend
 * methods.
 */
package ru.cyvezo.transport.virtualcard

/** The user's virtual cards on this phone (one store, whichever instance reads it). */
interface VirtualCipurseCardWorker {
    fun getUserCardsList(): List<String>

    /**
     * Returns the vids marked by putToUpdatedCardList; in the implementation here, syncCards
     * removes the synced ones again.
     */
    fun getUpdatedCardList(): List<String>

    fun putToUpdatedCardList(vid: String)

    fun getSelectedCard(): VirtualCard?

    /** Whether nothing in the store changed since the last time this was asked; the reader of the selected card asks it before reusing its copy. */
    fun checkSelectedCardValueValid(): Boolean

    suspend fun selectCard(vid: String)

    fun updateCard(card: VirtualCard)

    fun getCardNumber(vid: String): String

    fun findCardByNumber(number: String): VirtualCardVisualInfo

    fun getCardVisualInfo(vid: String): VirtualCardVisualInfo

    fun getCardProfile(id: Int): CardProfile?

    fun getCardColor(id: Int): CardColor

    fun getCardColor(vid: String): CardColor?

    fun getCardLastStatus(vid: String): Int

    /**
     * Accepts a null vid, like the second cardFullDataPresent, for callers that may have no card.
     */
    fun getCardLastStatusTime(vid: String?): Long

    fun getCardExpdate(vid: String): String?

    fun cardExpDateValid(expDate: String?): VirtualCardExpDateStatus

    /**
     * Full data means the three optional files 5F01, 5F02 and 5F03 are all present.
     */
    fun cardFullDataPresent(card: VirtualCard): Boolean

    fun cardFullDataPresent(vid: String?): Boolean

    suspend fun getPCardInfoDetail(vid: String): PCardInfoDetail?

    suspend fun getPCardPhoto(vid: String): String?

    /** Stores the card that the finished operation put on this phone, under its number. */
    suspend fun updateCardNumber(operationId: Int, number: String)

    /** Takes the listed cards' statuses and profiles from the server. */
    suspend fun syncCards(vids: List<String>)

    suspend fun cardsPreload()
}
