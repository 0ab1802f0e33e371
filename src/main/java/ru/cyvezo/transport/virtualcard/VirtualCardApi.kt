package ru.cyvezo.transport.virtualcard

import card.helpers.CardApi
import card.helpers.CardApiImpl
import card.helpers.SessionHelper
import errors.ApiException
import ru.cyvezo.transport.api.helpers.ApiClient
import ru.cyvezo.transport.api.models.ApiResponse

/** The card server as the virtual-card engine calls it; a status other than 0 throws ApiException with it. */
object VirtualCardApi {
    private val api: CardApi get() = ApiClient.apiService().let { CardApiImpl(it, SessionHelper(it)) }

    private fun <T> ApiResponse<T>.value(): T = (if (status == 0) data else null) ?: throw ApiException(status)

    suspend fun getCardList() = api.getCardList().value().cards

    suspend fun loadCardProfiles() = api.getCardProfiles().value()

    suspend fun restoreCard(number: String, profileId: Int) = api.restoreCard(number, profileId).value().operation!!

    suspend fun finishOperation(id: Int) = api.finishOperation(id).value()

    suspend fun getOperationCard(id: Int) = api.getOperationCard(id).value()
}
