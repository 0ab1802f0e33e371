/*
 * Gives the card screens one object that reads tapped cards and asks the server about card
 * sectors, operations and favourites. Server calls first make sure a session exists; signed calls
 * send the key alias with a hash of the client id and the request's arguments, and a non-zero
 * status becomes an ApiException. Per-sector questions go through bySector, which asks every
 * sector of the region and fails only when none answers.
 */
package app.ui

import android.content.Intent
import android.nfc.NfcAdapter
import android.nfc.Tag
import app.repository.FavoriteWorkerImpl
import app.repository.MifareCardManager
import app.repository.MifareWorkerImpl
import card.helpers.CardApiImpl
import card.helpers.FavoriteCardsHelper
import card.helpers.SessionHelper
import card.mifare.AppConfig
import card.mifare.CardCipher
import card.mifare.FeatureFlags
import errors.ApiException
import retrofit2.Response
import ru.cyvezo.transport.api.helpers.ApiClient
import ru.cyvezo.transport.api.models.card.CardOptions
import ru.cyvezo.transport.api.models.card.CardState
import ru.cyvezo.transport.api.models.favorite.FavoriteCardItem
import ru.cyvezo.transport.api.models.operation.OperationItem

/**
 * The card screens' repositories behind one object, under each name their callers use: the tapped card (a
 * MifareCardManager), the server's sector answers for a card number, operations and the user's cards. A card number
 * travels to the server with its sector as "number.sector".
 */
class CardRepositories {
    /**
     * Looked up on every access rather than kept.
     */
    private val api get() = ApiClient.apiService()
    /**
     * Each access builds a new CardApiImpl and SessionHelper.
     */
    private val cardApi get() = CardApiImpl(api, SessionHelper(api))

    /**
     * Every repository name returns this same object.
     */
    fun cardReader() = this
    fun cardRepository() = this
    fun imageRepository() = this
    fun operationRepository() = this
    fun userCardsRepository() = this
    fun itemsRepository() = this

    /** The MIFARE Classic card whose tag the intent brings. */
    fun read(intent: Intent): MifareCardManager {
        // Throws when the intent carries no tag.
        val tag = intent.getParcelableExtra<Tag>(NfcAdapter.EXTRA_TAG)!!
        // The tag's id serves as the card's UID.
        return MifareCardManager(cardApi, MifareWorkerImpl(tag), intent, MIFARE_CLASSIC, tag.id)
    }

    fun connect(intent: Intent) = read(intent)

    /**
     * Each sector is asked as "number.sector", e.g. "1234.2" for sector 2, and its answer is
     * paired with its status.
     */
    suspend fun getOptions(number: String): Map<Int, CardOptions> = bySector { sector ->
        cardApi.getCardOptionsByNumber("$number.$sector", sector).run {
            status to data?.options?.let { CardOptions(1, it.sync, it.activeOperation, it.availableOperations, sector) }
        }
    }

    /**
     * The same sector loop as getOptions, yielding states.
     */
    suspend fun getStates(number: String): Map<Int, CardState> = bySector { sector ->
        cardApi.getCardStateByNumber("$number.$sector", sector).run { status to data?.state?.let { CardState(sector, it.number, it.description) } }
    }

    /** The region's sectors that the server answers for; none answering is the server's refusal. */
    private suspend fun <T> bySector(ask: suspend (Int) -> Pair<Int, T?>): Map<Int, T> {
        // Sectors are asked one at a time in the region's order; a repeated sector keeps its last
        // answer.
        val answers = FeatureFlags.getSectorItems().associate { it.sector to ask(it.sector) }
        val found = answers.filterValues { it.second != null }.mapValues { it.value.second!! }
        // If sectors 1 and 2 answer (0, null) and (5, null), ApiException(5) is thrown; if every
        // status is 0, or there are no sectors, the code is 3.
        if (found.isEmpty()) throw ApiException(answers.values.firstOrNull { it.first != 0 }?.first ?: 3)
        return found
    }

    /** The server keeps no pictures of card sectors (ApiService has no route for them): nothing to load. */
    @Suppress("UNUSED_PARAMETER")
    suspend fun loadImage(sector: Int, number: String) = Unit

    suspend fun getOperation(id: Int): OperationItem =
        signed(id) { token, signature -> api.getOperation(AppConfig.clientId, id, token, signature) }.let {
            // A zero status is expected to carry data.
            if (it.status != 0) throw ApiException(it.status) else it.data!!
        }

    /** One card's operations (or trips), or all of the user's when [number] is null. */
    suspend fun getOperations(number: String?, trips: Boolean): List<OperationItem> = when {
        // Trips need a number; the signature covers the same values the request sends.
        trips -> signed(number!!) { t, s -> api.getTripsList(AppConfig.clientId, number, t, s) }.let { if (it.status != 0) throw ApiException(it.status) else it.data }
        // Pages always start at offset 0 with LIMIT items.
        number != null -> signed(number, 0, LIMIT) { t, s -> api.getOperationsListByNumber(AppConfig.clientId, number, 0, LIMIT, t, s) }
            .let { if (it.status != 0) throw ApiException(it.status) else it.data }
        else -> signed(0, LIMIT) { t, s -> api.getOperationsList(AppConfig.clientId, 0, LIMIT, t, s) }.let { if (it.status != 0) throw ApiException(it.status) else it.data }
    }

    /** The cards the user keeps (the favourites). */
    suspend fun load(): List<FavoriteCardItem> {
        // The session must exist before the favourites call.
        session()
        return FavoriteWorkerImpl(FavoriteCardsHelper(api)).getFavoriteCardsList()
    }

    suspend fun loadItems() = load()

    /**
     * Any non-zero session status stops the calling request.
     */
    private suspend fun session() = SessionHelper(api).ensureSession(false).also { if (it.status != 0) throw ApiException(it.status) }

    private suspend fun <T> signed(vararg values: Any, request: suspend (String, String) -> Response<T>): T {
        session()
        // With client id 7 and values 0 and 50 the hashed text is "7050"; the key alias must be
        // set.
        val response = request(CardCipher.keyAlias!!, util.CardUtils.hash(AppConfig.clientId.toString() + values.joinToString("")))
        // An empty body throws with the HTTP code.
        return response.body() ?: throw ApiException(response.code())
    }

    companion object {
        /** The card type the server knows MIFARE Classic cards under. */
        const val MIFARE_CLASSIC = 1
        const val LIMIT = 50

        /** A card number in groups of three digits. */
        fun grouped(number: String) = number.replace("...".toRegex(), "$0 ").trim()
    }
}

/** The three check routines reach the tapped card's one manager under these names. */
suspend fun MifareCardManager.check() = checkCard()

/**
 * Same as check().
 */
suspend fun MifareCardManager.checkAll() = checkCard()

suspend fun MifareCardManager.sync(sector: Int) = syncSector(sector)
