/*
 * Fetches a card's color from the API, sending a hash of the client id and card id. The outcome
 * becomes an ApiResponse: the color on status 0, the server status otherwise, the HTTP code on an
 * unsuccessful reply, and -1 if building the color throws.
 */
package app.cardrequest

import card.mifare.AppConfig
import card.mifare.CardCipher
import com.google.gson.Gson
import ru.cyvezo.transport.api.helpers.ApiService
import ru.cyvezo.transport.api.models.ApiResponse
import ru.cyvezo.transport.virtualcard.CardColor
import util.CardUtils

/**
 * Реализация запроса цвета карты
 */
class CardColorRequestImpl(val apiService: ApiService) : CardColorRequest {

    override suspend fun fetchCardColor(idCard: Int): ApiResponse<CardColor> {

        // Client id and card id are joined with no separator, so client 7 and card 42 hash the
        // string 742.
        val hash = CardUtils.hash("${AppConfig.clientId}$idCard")

        Gson()

        val response = apiService.getCardColor(AppConfig.clientId, idCard, CardCipher.keyAlias!!, hash)

        val result: ApiResponse<CardColor> =
            if (response.isSuccessful) {

                val data = response.body()!!

                if(data.status == 0) {

                    try {

                        // A reply with status 0 but no color still succeeds, carrying null data.
                        ApiResponse.result(
                            data.status,
                            data.color?.let {
                                CardColor(idCard, it.default, it.artwork, it.preview, it.updated)
                            }
                        )

                    } catch (e: Exception) {

                        ApiResponse.result(-1)

                    }

                } else ApiResponse.result(data.status)

            } else ApiResponse.result(response.code())

        return result

    }
}
