/*
 * Calls the FAQ list endpoint with the region, the session key alias and a hash of the region's
 * text, then wraps the reply in an ApiResponse.
 */
package requests

import card.mifare.AppConfig
import card.mifare.CardCipher
import ru.cyvezo.transport.api.helpers.ApiService
import ru.cyvezo.transport.api.models.ApiResponse
import ru.cyvezo.transport.api.models.faq.FaqListResponseData
import util.CardUtils

/** The region's FAQ, asked for with the session's token. */
class FaqListRequest(private val apiService: ApiService) {
    suspend fun execute(): ApiResponse<FaqListResponseData> {
        val hash = CardUtils.hash("${AppConfig.region}")
        // The !! throws NullPointerException when no key alias is set.
        val response = apiService.getFaqList(AppConfig.region, CardCipher.keyAlias!!, hash)
        // On HTTP success, the body's status and data are passed on; otherwise only the HTTP code
        // is. A successful reply with no body throws.
        return if (response.isSuccessful) response.body()!!.let { ApiResponse.result(it.status, it.data) }
        else ApiResponse.result(response.code())
    }
}
