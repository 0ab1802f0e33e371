/*
 * Declares the suspend calls that card features use to reach the backend, and every one returns an
 * ApiResponse wrapping a typed payload. Several lookups come in paired forms that yield the same
 * payload type: one takes a card number with a pin or hash, and the other takes key bytes, data
 * bytes and a nullable version or protocolId. Each call stands alone and the interface imposes no
 * call order.
 */
package card.helpers

import ru.cyvezo.transport.api.models.ApiResponse
import ru.cyvezo.transport.api.models.card.CardDataResponseData
import ru.cyvezo.transport.api.models.card.CardFieldResponseData
import ru.cyvezo.transport.api.models.card.CardIssueResponseData
import ru.cyvezo.transport.api.models.card.CardKeysResponseData
import ru.cyvezo.transport.api.models.card.CardListResponseData
import ru.cyvezo.transport.api.models.card.CardOptionsResponseData
import ru.cyvezo.transport.api.models.card.CardPurchaseResponseData
import ru.cyvezo.transport.api.models.card.CardStateResponseData
import ru.cyvezo.transport.api.models.card.CardStatusResponseData
import ru.cyvezo.transport.api.models.card.CardSyncResponseData
import ru.cyvezo.transport.virtualcard.CardColor
import ru.cyvezo.transport.virtualcard.CardProfile
import ru.cyvezo.transport.virtualcard.VirtualCard

interface CardApi {
    suspend fun getCardKeys(
        cardId: Int,
        key: ByteArray,
        version: Int?,
    ): ApiResponse<CardKeysResponseData>

    /**
     * Returns a CardColor for the given card id.
     */
    suspend fun getCardColor(cardId: Int): ApiResponse<CardColor>

    suspend fun getCardProfiles(): ApiResponse<List<CardProfile>>

    suspend fun getCardField(name: String): ApiResponse<CardFieldResponseData>

    /**
     * Shares the key, data and nullable version parameters with getCardState and purchaseCard, and
     * additionally accepts a nullable baseId.
     */
    suspend fun getCardOptions(
        key: ByteArray,
        data: ByteArray,
        version: Int?,
        baseId: Int?,
    ): ApiResponse<CardOptionsResponseData>

    suspend fun getCardStatus(
        number: String,
        pin: String,
    ): ApiResponse<CardStatusResponseData>

    suspend fun getCardState(
        key: ByteArray,
        data: ByteArray,
        version: Int?,
    ): ApiResponse<CardStateResponseData>

    suspend fun getCardProfile(cardId: Int): ApiResponse<CardProfile>

    suspend fun getCardData(
        number: String,
        pin: String,
    ): ApiResponse<CardDataResponseData>

    /**
     * Takes the card key as raw bytes plus an owner string, while purchaseCardByKey takes the key
     * as a String plus a password, and both yield CardPurchaseResponseData.
     */
    suspend fun purchaseCard(
        key: ByteArray,
        data: ByteArray,
        version: Int?,
        type: Int,
        zone: Int,
        period: Int,
        price: Int,
        bonus: Int,
        owner: String,
    ): ApiResponse<CardPurchaseResponseData>

    suspend fun purchaseCardByKey(
        key: String,
        version: Int?,
        type: Int,
        zone: Int,
        period: Int,
        price: Int,
        bonus: Int,
        password: String,
    ): ApiResponse<CardPurchaseResponseData>

    /**
     * Every parameter defaults to null, so callers can pass any subset by name, including none at
     * all.
     */
    suspend fun issueCard(
        sign: String? = null,
        type: Int? = null,
        cardId: Int? = null,
        record: String? = null,
        validatorType: Int? = null,
    ): ApiResponse<CardIssueResponseData>

    /**
     * Returns the same CardStateResponseData as getCardState and getCardStateSecure, so one
     * handler can serve all three lookups.
     */
    suspend fun getCardStateByNumber(
        number: String,
        hash: Int?,
    ): ApiResponse<CardStateResponseData>

    suspend fun getCardStateSecure(
        plainCardKey: ByteArray,
        encryptedStateData: ByteArray,
        protocolId: Int?,
        hash: Int?,
    ): ApiResponse<CardStateResponseData>

    /**
     * Unlike the other byte-array calls, both inputs here are encrypted and neither is a plain
     * key.
     */
    suspend fun syncCard(
        encryptedCard: ByteArray,
        encryptedRequest: ByteArray,
        protocolId: Int?,
        hash: Int?,
    ): ApiResponse<CardSyncResponseData>

    suspend fun getCardOptionsByNumber(
        number: String,
        hash: Int?,
    ): ApiResponse<CardOptionsResponseData>

    suspend fun getCardOptionsSecure(
        plainCardKey: ByteArray,
        encryptedStateData: ByteArray,
        protocolId: Int?,
    ): ApiResponse<CardOptionsResponseData>

    suspend fun purchaseCardSecure(
        plainCardKey: ByteArray,
        encryptedPurchaseData: ByteArray,
        protocolId: Int?,
        hash: Int?,
        baseId: Int,
        serviceId: Int,
        activationType: Int,
        validityDays: Int,
        amount: Int,
        password: String,
    ): ApiResponse<CardPurchaseResponseData>

    /**
     * Takes no arguments, so which cards are listed depends only on the implementation.
     */
    suspend fun getCardList(): ApiResponse<CardListResponseData>

    /**
     * Returns CardIssueResponseData, the same payload as issueCard.
     */
    suspend fun restoreCard(number: String, profile: Int): ApiResponse<CardIssueResponseData>

    /**
     * The payload is Unit, so only the response status carries information.
     */
    suspend fun finishOperation(id: Int): ApiResponse<Unit>

    suspend fun getOperationCard(id: Int): ApiResponse<VirtualCard>
}
