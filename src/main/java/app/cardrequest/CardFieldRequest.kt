/*
 * Declares the suspending call that requests one named field of the card object.
 */
package app.cardrequest

import ru.cyvezo.transport.api.models.ApiResponse
import ru.cyvezo.transport.api.models.card.CardFieldResponseData

/**
 * Запрос поля объекта карты
 */
interface CardFieldRequest {

    suspend fun fetchCardField(field: String): ApiResponse<CardFieldResponseData>
}
