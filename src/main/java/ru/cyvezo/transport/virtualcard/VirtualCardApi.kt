/*
 * Wraps the card server's calls as suspend functions that return only the payload. Most calls go
 * through a CardApiImpl and value(). getOperation and getPaymethods call the raw service after
 * ensuring a session, and sign their request with a hash.
 */
package ru.cyvezo.transport.virtualcard

import card.helpers.CardApi
import card.helpers.CardApiImpl
import card.helpers.SessionHelper
import card.mifare.AppConfig
import card.mifare.CardCipher
import errors.ApiException
import ru.cyvezo.transport.api.helpers.ApiClient
import ru.cyvezo.transport.api.models.ApiResponse
import util.CardUtils

/** The card server as the virtual-card engine calls it; a status other than 0 throws ApiException with it. */
object VirtualCardApi {
    /**
     * This is a getter, so every call builds a fresh CardApiImpl with its own SessionHelper.
     */
    private val api: CardApi get() = ApiClient.apiService().let { CardApiImpl(it, SessionHelper(it)) }

    /**
     * Status 0 with null data also throws, as ApiException(0); status 7 throws ApiException(7).
     */
    private fun <T> ApiResponse<T>.value(): T = (if (status == 0) data else null) ?: throw ApiException(status)

    suspend fun getCardList() = api.getCardList().value().cards

    suspend fun loadCardProfiles() = api.getCardProfiles().value()

    /**
     * A reply without an operation throws NullPointerException.
     */
    suspend fun restoreCard(number: String, profileId: Int) = api.restoreCard(number, profileId).value().operation!!

    suspend fun finishOperation(id: Int) = api.finishOperation(id).value()

    suspend fun getOperationCard(id: Int) = api.getOperationCard(id).value()

    suspend fun getCardState(number: String) = api.getCardStateByNumber(number, null).value().state!!

    suspend fun getCardData(number: String) = api.getCardData(number, "").value()

    /** A new card of [profileId] in colour [colorId], its PIN in the record; paid on the operation's page. */
    suspend fun issueCard(profileId: Int, colorId: Int?, pin: String) = api.issueCard(type = profileId, cardId = colorId, record = pin).value().operation!!

    /**
     * The hash covers the client id followed by the operation id as text, so client 7 with
     * operation 42 hashes the string 742.
     */
    suspend fun getOperation(id: Int) = ApiClient.apiService().let { service ->
        SessionHelper(service).ensureSession(false)
        service.getOperation(AppConfig.clientId, id, CardCipher.keyAlias!!, CardUtils.hash("${AppConfig.clientId}$id")).body()!!
    }.let { if (it.status == 0) it.data!! else throw ApiException(it.status) }

    /**
     * Unlike getOperation, null data with status 0 is returned as null.
     */
    suspend fun getPaymethods() = ApiClient.apiService().let { service ->
        SessionHelper(service).ensureSession(false)
        service.getPaymethodsList(AppConfig.clientId, CardCipher.keyAlias!!, CardUtils.hash("${AppConfig.clientId}")).body()!!
    }.let { if (it.status == 0) it.data else throw ApiException(it.status) }
}
