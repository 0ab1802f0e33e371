/*
 * Wraps the server's card endpoints behind one helper, call, which almost every method goes
 * through: it opens the session, builds the signature from the region and the method's path
 * values, sends the request and turns the reply into an ApiResponse. Card data read from a tag is
 * packed into one path segment by card and signed as that single value. The colour, field and
 * card-data lookups only open the session and hand over to their own request classes, with no
 * signature built here. The token segment is read from CardCipher, so it is only filled once
 * ensureSession has stored a session.
 */
package card.helpers

import android.util.Base64
import app.cardrequest.CardColorRequestImpl
import app.cardrequest.CardDataRequestImpl
import app.cardrequest.CardFieldRequestImpl
import card.mifare.AppConfig
import card.mifare.Base64Helper
import card.mifare.CardCipher
import card.mifare.toHex
import retrofit2.Response
import ru.cyvezo.transport.api.helpers.ApiService
import ru.cyvezo.transport.api.models.ApiResponse
import ru.cyvezo.transport.api.models.card.CardDataResponseData
import ru.cyvezo.transport.api.models.card.CardFieldResponseData
import ru.cyvezo.transport.api.models.card.CardIssueRequestBody
import ru.cyvezo.transport.api.models.card.CardIssueResponseData
import ru.cyvezo.transport.api.models.card.CardKeysResponseData
import ru.cyvezo.transport.api.models.card.CardListResponseData
import ru.cyvezo.transport.api.models.card.CardOptionsResponseData
import ru.cyvezo.transport.api.models.card.CardPurchaseRequestBody
import ru.cyvezo.transport.api.models.card.CardPurchaseResponseData
import ru.cyvezo.transport.api.models.card.CardRestoreRequestBody
import ru.cyvezo.transport.api.models.card.CardStateResponseData
import ru.cyvezo.transport.api.models.card.CardStatusRequestBody
import ru.cyvezo.transport.api.models.card.CardStatusResponseData
import ru.cyvezo.transport.api.models.card.CardSyncResponseData
import ru.cyvezo.transport.virtualcard.CardColor
import ru.cyvezo.transport.virtualcard.CardProfile
import ru.cyvezo.transport.virtualcard.VirtualCard
import util.CardUtils

/**
 * CardApi on the server: each call opens the session if needed and signs its path. A card sector travels in one
 * path segment as "uid-hex.image-base64url.cardId.sector"; a status other than 0 or 7 comes back without data.
 */
class CardApiImpl(private val apiService: ApiService, private val sessionHelper: SessionHelper) : CardApi {
    /**
     * Read on every call, so a region change applies to the next request at once.
     */
    private val region get() = AppConfig.clientId
    /**
     * Read inside each request lambda, after ensureSession has stored the token; read with no
     * session held, it throws.
     */
    private val token get() = CardCipher.keyAlias!!

    /**
     * signed lists the path values in the order the server signs them, and status and data pick
     * the status and payload out of the reply's own body type B. The checks run in order: a failed
     * session returns its status with no request sent, a failed HTTP reply returns its code, and
     * only status 0 or 7 keeps the data.
     */
    private suspend fun <B, D> call(
        signed: List<Any?>, status: (B) -> Int, data: (B) -> D?, request: suspend (String) -> Response<B>,
    ): ApiResponse<D> {
        val session = sessionHelper.ensureSession(false)
        if (session.status != 0) return ApiResponse.result(session.status)
        // The signature hashes the region followed by each value's text, with null as empty text.
        // For example, region 5 and values [12, "0AFF"] give CardUtils.hash("5120AFF").
        val response = request(CardUtils.hash(region.toString() + signed.joinToString("") { it?.toString() ?: "" }))
        if (!response.isSuccessful) return ApiResponse.result(response.code())
        // A successful reply is expected to carry a body; an empty one throws here.
        val body = response.body()!!
        val code = status(body)
        // For example, status 3 gives ApiResponse.result(3) with no data, even if the body held
        // some.
        return if (code == 0 || code == 7) ApiResponse.result(code, data(body)) else ApiResponse.result(code)
    }

    /**
     * Packs a card reading into one path segment: the uppercase hex of uid, the URL-safe,
     * unpadded, single-line Base64 of image, then the card id and the sector, each empty when
     * null. uid [0x0A, 0xFF] with cardId 12 and no sector gives "0AFF.<base64>.12.".
     */
    private fun card(uid: ByteArray, image: ByteArray, cardId: Int?, sector: Int?) =
        "${uid.toHex()}.${Base64.encodeToString(image, Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP)}.${cardId ?: ""}.${sector ?: ""}"

    /**
     * With no version, the keys come from the card-level endpoint. A version joins both the
     * signature and the path, as text, and the by-sector endpoint is used.
     */
    override suspend fun getCardKeys(cardId: Int, key: ByteArray, version: Int?): ApiResponse<CardKeysResponseData> =
        if (version == null) call(listOf(cardId, key.toHex()), { it.status }, { it.data }) { apiService.getCardKeys(region, cardId, key.toHex(), token, it) }
        else call(listOf(cardId, key.toHex(), version), { it.status }, { it.data }) {
            apiService.getCardKeysBySector(region, cardId, key.toHex(), version.toString(), token, it)
        }

    /**
     * Only opens the session here; CardColorRequestImpl builds and sends the colour request with
     * the same ApiService.
     */
    override suspend fun getCardColor(cardId: Int): ApiResponse<CardColor> {
        val session = sessionHelper.ensureSession(false)
        return if (session.status != 0) ApiResponse.result(session.status) else CardColorRequestImpl(apiService).fetchCardColor(cardId)
    }

    /**
     * The signature covers the region alone, since this path carries no other value.
     */
    override suspend fun getCardProfiles(): ApiResponse<List<CardProfile>> =
        call(emptyList(), { it.status }, { it.data }) { apiService.getCardProfileList(region, token, it) }

    override suspend fun getCardField(name: String): ApiResponse<CardFieldResponseData> {
        val session = sessionHelper.ensureSession(false)
        return if (session.status != 0) ApiResponse.result(session.status) else CardFieldRequestImpl(apiService).fetchCardField(name)
    }

    override suspend fun getCardOptions(key: ByteArray, data: ByteArray, version: Int?, baseId: Int?): ApiResponse<CardOptionsResponseData> =
        getCardOptionsBy(card(key, data, version, baseId))

    private suspend fun getCardOptionsBy(card: String): ApiResponse<CardOptionsResponseData> =
        call(listOf(card), { it.status }, { it.data }) { apiService.getCardOptions(region, card, token, it) }

    /**
     * Number and PIN go in the body, not the path, so only the region is signed.
     */
    override suspend fun getCardStatus(number: String, pin: String): ApiResponse<CardStatusResponseData> =
        call(emptyList(), { it.status }, { it.data }) { apiService.getCardStatus(region, token, it, CardStatusRequestBody(number, pin)) }

    override suspend fun getCardState(key: ByteArray, data: ByteArray, version: Int?): ApiResponse<CardStateResponseData> =
        getCardStateBy(card(key, data, version, null))

    private suspend fun getCardStateBy(card: String): ApiResponse<CardStateResponseData> =
        call(listOf(card), { it.status }, { it.data }) { apiService.getCardState(region, card, token, it) }

    override suspend fun getCardProfile(cardId: Int): ApiResponse<CardProfile> =
        call(listOf(cardId), { it.status }, { it.data }) { apiService.getCardProfile(region, cardId, token, it) }

    override suspend fun getCardData(number: String, pin: String): ApiResponse<CardDataResponseData> {
        val session = sessionHelper.ensureSession(false)
        return if (session.status != 0) ApiResponse.result(session.status) else CardDataRequestImpl(apiService).fetchCardData(number, pin)
    }

    /**
     * The key goes as hex and the data as standard Base64 in the body, unlike the URL-safe path
     * form that card builds.
     */
    override suspend fun purchaseCard(
        key: ByteArray, data: ByteArray, version: Int?, type: Int, zone: Int, period: Int, price: Int, bonus: Int, owner: String,
    ): ApiResponse<CardPurchaseResponseData> = purchase(
        CardPurchaseRequestBody(key.toHex(), Base64Helper.encode(data), version, type, zone, period, price, bonus, owner)
    )

    /**
     * The key arrives already encoded, so the body has no card data and no owner, and carries a
     * password instead.
     */
    override suspend fun purchaseCardByKey(
        key: String, version: Int?, type: Int, zone: Int, period: Int, price: Int, bonus: Int, password: String,
    ): ApiResponse<CardPurchaseResponseData> =
        purchase(CardPurchaseRequestBody(key, null, version, type, zone, period, price, bonus, null, password))

    /**
     * Every purchase signs only the region; the amounts travel in the body.
     */
    private suspend fun purchase(body: CardPurchaseRequestBody): ApiResponse<CardPurchaseResponseData> =
        call(emptyList(), { it.status }, { it.data }) { apiService.purchaseCard(region, token, it, body) }

    override suspend fun issueCard(sign: String?, type: Int?, cardId: Int?, record: String?, validatorType: Int?): ApiResponse<CardIssueResponseData> =
        call(emptyList(), { it.status }, { it.data }) {
            apiService.issueCard(region, token, it, CardIssueRequestBody(sign, type, cardId, record, validatorType))
        }

    /**
     * The number itself is sent and signed as the card segment; getCardOptionsByNumber does the
     * same for options.
     */
    override suspend fun getCardStateByNumber(number: String, hash: Int?): ApiResponse<CardStateResponseData> =
        getCardStateBy(number)

    override suspend fun getCardStateSecure(plainCardKey: ByteArray, encryptedStateData: ByteArray, protocolId: Int?, hash: Int?): ApiResponse<CardStateResponseData> =
        getCardStateBy(card(plainCardKey, encryptedStateData, protocolId, hash))

    /**
     * The segment is built once and used for both the signature and the path, so the two always
     * match.
     */
    override suspend fun syncCard(encryptedCard: ByteArray, encryptedRequest: ByteArray, protocolId: Int?, hash: Int?): ApiResponse<CardSyncResponseData> {
        val card = card(encryptedCard, encryptedRequest, protocolId, hash)
        return call(listOf(card), { it.status }, { it.data }) { apiService.syncCard(region, card, token, it) }
    }

    override suspend fun getCardOptionsByNumber(number: String, hash: Int?): ApiResponse<CardOptionsResponseData> =
        getCardOptionsBy(number)

    override suspend fun getCardOptionsSecure(plainCardKey: ByteArray, encryptedStateData: ByteArray, protocolId: Int?): ApiResponse<CardOptionsResponseData> =
        getCardOptionsBy(card(plainCardKey, encryptedStateData, protocolId, null))

    override suspend fun purchaseCardSecure(
        plainCardKey: ByteArray, encryptedPurchaseData: ByteArray, protocolId: Int?, hash: Int?,
        baseId: Int, serviceId: Int, activationType: Int, validityDays: Int, amount: Int, password: String,
    ): ApiResponse<CardPurchaseResponseData> = purchase(
        CardPurchaseRequestBody(
            plainCardKey.toHex(), Base64Helper.encode(encryptedPurchaseData), protocolId,
            serviceId, hash ?: 0, activationType, amount, validityDays, baseId.toString(), password,
        )
    )

    override suspend fun getCardList(): ApiResponse<CardListResponseData> =
        call(emptyList(), { it.status }, { it.data }) { apiService.getCardList(region, token, it) }

    override suspend fun restoreCard(number: String, profile: Int): ApiResponse<CardIssueResponseData> =
        call(emptyList(), { it.status }, { it.data }) { apiService.restoreCard(region, token, it, CardRestoreRequestBody(number, profile)) }

    /**
     * The data picker returns Unit, so a successful finish carries no payload.
     */
    override suspend fun finishOperation(id: Int): ApiResponse<Unit> =
        call(listOf(id), { it.status }, { }) { apiService.finishOperation(region, id, token, it) }

    override suspend fun getOperationCard(id: Int): ApiResponse<VirtualCard> =
        call(listOf(id), { it.status }, { it.data }) { apiService.getOperationCard(region, id, token, it) }
}
