/*
 * Sends the favourite-card changes and the favourites listing, each signed over the region alone
 * and carrying the session token. None of these calls opens a session itself, so a caller must
 * have run SessionHelper.ensureSession first. Every change maps its reply to a status-only
 * ApiResponse through result.
 */
package card.helpers

import card.mifare.AppConfig
import card.mifare.CardCipher
import retrofit2.Response
import ru.cyvezo.transport.api.helpers.ApiService
import ru.cyvezo.transport.api.models.ApiResponse
import ru.cyvezo.transport.api.models.StatusResponse
import ru.cyvezo.transport.api.models.favorite.FavoriteCardAddRequestBody
import ru.cyvezo.transport.api.models.favorite.FavoriteCardEditRequestBody
import ru.cyvezo.transport.api.models.favorite.FavoriteCardRemoveRequestBody
import ru.cyvezo.transport.api.models.favorite.FavoriteCardsListResponse
import ru.cyvezo.transport.api.models.favorite.FavoriteCardsOrderRequestBody
import util.CardUtils

/** The signed-in user's favourite cards on the server; the calls need an open session. */
class FavoriteCardsHelper(private val apiService: ApiService) {

    suspend fun addFavoriteCard(cardId: String, position: Int?, lastEditDate: String) =
        apiService.addFavoriteCard(AppConfig.region, CardCipher.keyAlias!!, hash(),
            FavoriteCardAddRequestBody(cardId, position, lastEditDate)).result()

    suspend fun removeFavoriteCard(cardId: String) =
        apiService.removeFavoriteCard(AppConfig.region, CardCipher.keyAlias!!, hash(),
            FavoriteCardRemoveRequestBody(cardId)).result()

    suspend fun editFavoriteCard(cardId: String, position: Int?, lastEditDate: String) =
        apiService.editFavoriteCard(AppConfig.region, CardCipher.keyAlias!!, hash(),
            FavoriteCardEditRequestBody(cardId, position, lastEditDate)).result()

    /**
     * Unlike the changes, keeps the whole body as data beside its status, even when that status is
     * not 0.
     */
    suspend fun getFavoriteCardsList(): ApiResponse<FavoriteCardsListResponse> {
        val response = apiService.getFavoriteCards(AppConfig.region, CardCipher.keyAlias!!, hash())
        return if (response.isSuccessful) response.body()!!.let { ApiResponse.result(it.status, it) }
        else ApiResponse.result(response.code())
    }

    suspend fun setFavoriteCardsOrder(cardIds: List<String>) =
        apiService.reorderFavoriteCards(AppConfig.region, CardCipher.keyAlias!!, hash(),
            FavoriteCardsOrderRequestBody(cardIds)).result()

    /**
     * Hashes only the region's text: region 5 signs as CardUtils.hash("5").
     */
    private fun hash() = CardUtils.hash("${AppConfig.region}")

    /**
     * A successful reply yields the body's status, and a failed one its HTTP code. The body must
     * be present when the reply succeeds.
     */
    private fun Response<StatusResponse>.result(): ApiResponse<Unit> =
        ApiResponse.result(if (isSuccessful) body()!!.status else code())
}
