/*
 * Declares the suspending call that loads a card's data by uid, with an optional updated value.
 */
package app.cardrequest

import ru.cyvezo.transport.api.models.ApiResponse
import ru.cyvezo.transport.api.models.card.CardDataResponseData

/**
 * Запрос на получение данных карты
 */
interface CardDataRequest {

    suspend fun fetchCardData(uid: String, updated: String?): ApiResponse<CardDataResponseData>
}
