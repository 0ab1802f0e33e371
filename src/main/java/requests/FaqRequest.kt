/*
 * Calls the endpoint for one FAQ entry with the region, the entry's id, the session key alias and
 * a hash, then wraps the reply in an ApiResponse.
 */
package requests

import card.mifare.AppConfig
import card.mifare.CardCipher
import ru.cyvezo.transport.api.helpers.ApiService
import ru.cyvezo.transport.api.models.ApiResponse
import ru.cyvezo.transport.api.models.faq.FaqResponseData
import util.CardUtils

/** One FAQ entry, asked for with the session's token. */
class FaqRequest(private val apiService: ApiService) {
    suspend fun execute(masterId: Int): ApiResponse<FaqResponseData> {
        // The hash covers the region and id joined with no separator; for example, region 12 and
        // id 3 hash the string 123.
        val hash = CardUtils.hash("${AppConfig.region}$masterId")
        // The !! throws NullPointerException when no key alias is set.
        val response = apiService.getFaq(AppConfig.region, masterId, CardCipher.keyAlias!!, hash)
        return if (response.isSuccessful) response.body()!!.let { ApiResponse.result(it.status, it.data) }
        else ApiResponse.result(response.code())
    }
}
