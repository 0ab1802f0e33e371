/*
 * Each public call hands signed the path values to sign and a function that reads the status from
 * its own reply type. signed then opens the session, builds the signature, runs the request with
 * it and wraps the reply.
 */
package card.helpers

import card.mifare.AppConfig
import card.mifare.CardCipher
import retrofit2.Response
import ru.cyvezo.transport.api.helpers.ApiService
import ru.cyvezo.transport.api.models.ApiResponse
import ru.cyvezo.transport.api.models.news.NewsListResponse
import ru.cyvezo.transport.api.models.news.NewsPinnedListResponse
import ru.cyvezo.transport.api.models.news.NewsResponse
import util.CardUtils

/**
 * The server's news calls, made once a session is open and signed over the region and the path's other values.
 * The result carries the body's status, or the HTTP code of a failed reply.
 */
class NewsHelper(private val sessionHelper: SessionHelper, private val apiService: ApiService) {

    /**
     * The pinned list has no path values, so only the region id is signed.
     */
    suspend fun fetchPinnedList(): ApiResponse<NewsPinnedListResponse> = signed("", NewsPinnedListResponse::status) {
        apiService.getPinnedNewsList(AppConfig.regionId, CardCipher.keyAlias!!, it)
    }

    suspend fun loadNews(id: Int): ApiResponse<NewsResponse> = signed("$id", NewsResponse::status) {
        apiService.getNews(AppConfig.regionId, id, CardCipher.keyAlias!!, it)
    }

    /**
     * The id and the limit are joined with no separator: id 40 and limit 20 sign as the hash of
     * the region followed by "4020".
     */
    suspend fun loadNewsList(id: Int, limit: Int): ApiResponse<NewsListResponse> =
        signed("$id$limit", NewsListResponse::status) {
            apiService.getNewsList(AppConfig.regionId, id, limit, CardCipher.keyAlias!!, it)
        }

    private suspend fun <T> signed(
        values: String, status: (T) -> Int, request: suspend (String) -> Response<T>,
    ): ApiResponse<T> {
        val session = sessionHelper.ensureSession(false)
        if (session.status != 0) return ApiResponse.result(session.status)
        val response = request(CardUtils.hash("${AppConfig.regionId}$values"))
        if (!response.isSuccessful) return ApiResponse.result(response.code())
        val body = response.body()!!
        // The whole body is kept as data with its status, whether or not that status is 0.
        return ApiResponse.result(status(body), body)
    }
}
