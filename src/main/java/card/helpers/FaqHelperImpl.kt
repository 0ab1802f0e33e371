/*
 * Fetches FAQ content, either one entry by masterId or the full list, through requests that need a
 * valid session. Both methods first ensure a session exists and return early with its status if
 * that fails. When AppConfig is enabled and the request answers with status 6, they refresh the
 * session and then call themselves again.
 */
package card.helpers

import card.mifare.AppConfig
import requests.FaqListRequest
import requests.FaqRequest
import ru.cyvezo.transport.api.models.ApiResponse
import ru.cyvezo.transport.api.models.faq.FaqListResponseData
import ru.cyvezo.transport.api.models.faq.FaqResponseData

class FaqHelperImpl(
    private val sessionHelper: SessionHelper,
    private val faqListRequest: FaqListRequest,
    private val faqRequest: FaqRequest,
) : FaqHelper {

    override suspend fun getFaq(masterId: Int): ApiResponse<FaqResponseData> {
        // A nonzero status means no usable session exists, and the request is never sent.
        val session = sessionHelper.ensureSession(false)
        if (session.status != 0) {
            return ApiResponse.result(session.status)
        }

        val response = faqRequest.execute(masterId)
        // On status 6 the session is refreshed and the request retried
        if (!AppConfig.isEnabled() || response.status != 6) {
            return response
        }

        val refresh = sessionHelper.refreshSession()
        if (refresh.status != 0) {
            return ApiResponse.result(refresh.status)
        }

        // The retry re-enters the whole method, so ensureSession runs again before the second
        // request.
        return getFaq(masterId)
    }

    override suspend fun getFaqList(): ApiResponse<FaqListResponseData> {
        val session = sessionHelper.ensureSession(false)
        if (session.status != 0) {
            return ApiResponse.result(session.status)
        }
 
        val response = faqListRequest.execute()
        // On status 6 the session is refreshed and the request retried
        if (!AppConfig.isEnabled() || response.status != 6) {
            return response
        }

        val refresh = sessionHelper.refreshSession()
        if (refresh.status != 0) {
            return ApiResponse.result(refresh.status)
        }

        // This retry mirrors getFaq, including the repeated ensureSession call.
        return getFaqList()
    }
}
