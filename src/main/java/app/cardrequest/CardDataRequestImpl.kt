/*
 * Loads card data by uid and picks the endpoint by whether an updated value is given. On status 0
 * the reply maps to an ApiResponse with the data and its updated value; otherwise it carries the
 * server status or HTTP code.
 */
package app.cardrequest

import card.mifare.AppConfig
import card.mifare.CardCipher
import ru.cyvezo.transport.api.helpers.ApiService
import ru.cyvezo.transport.api.models.ApiResponse
import ru.cyvezo.transport.api.models.card.CardDataResponseData
import util.CardUtils

/**
 * Реализация запроса данных карты
 */
class CardDataRequestImpl(val apiService: ApiService) : CardDataRequest {

    override suspend fun fetchCardData(uid: String, updated: String?): ApiResponse<CardDataResponseData> {

        // A null updated adds nothing, so the hash covers client id plus uid alone, the same
        // string as an empty updated.
        val hash = CardUtils.hash("${AppConfig.clientId}$uid${updated ?: ""}")

        val response =
            if (updated.isNullOrEmpty())
                apiService.getCardData(AppConfig.clientId, uid, CardCipher.keyAlias!!, hash)
            else
                apiService.getCardDataUpdated(AppConfig.clientId, uid, updated, CardCipher.keyAlias!!, hash)

        val result: ApiResponse<CardDataResponseData> =
            if (response.isSuccessful) {

                val data = response.body()!!

                // On status 0 the reply must hold both data and updated.
                if(data.status == 0)
                    ApiResponse.result(
                        data.status,
                        CardDataResponseData(data.data!!, data.updated!!)
                    )
                else ApiResponse.result(data.status)

            } else ApiResponse.result(response.code())

        return result

    }
}
