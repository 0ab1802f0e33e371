/*
 * Declares the suspend call that loads a card's colour by numeric id, wrapped in an API response.
 */
package app.cardrequest

import ru.cyvezo.transport.api.models.ApiResponse
import ru.cyvezo.transport.virtualcard.CardColor

/**
 * Запрос цвета карты
 */
interface CardColorRequest {

    suspend fun fetchCardColor(idCard: Int): ApiResponse<CardColor>
}
