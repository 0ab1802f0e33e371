/*
 * Fetches the region's offer and regulations with only the region in the path, with no token and
 * no signature. Each reply becomes an ApiResponse of the body's status and data, or of the HTTP
 * code when the request fails.
 */
package card.helpers

import card.mifare.AppConfig
import ru.cyvezo.transport.api.helpers.ApiService
import ru.cyvezo.transport.api.models.ApiResponse
import ru.cyvezo.transport.api.models.info.OfferResponseData
import ru.cyvezo.transport.api.models.info.RegulationsResponseData

/** The region's public offer and regulations links; they need no session. */
class InfoHelper(private val apiService: ApiService) {

    /**
     * A successful reply must carry a body; its data is kept whatever status comes with it.
     */
    suspend fun getOffer(): ApiResponse<OfferResponseData> {
        val response = apiService.getOffer(AppConfig.region)
        return if (response.isSuccessful) response.body()!!.let { ApiResponse.result(it.status, it.data) }
        else ApiResponse.result(response.code())
    }

    suspend fun getRegulations(): ApiResponse<RegulationsResponseData> {
        val response = apiService.getRegulations(AppConfig.region)
        return if (response.isSuccessful) response.body()!!.let { ApiResponse.result(it.status, it.data) }
        else ApiResponse.result(response.code())
    }
}
