/*
 * Declares the FAQ calls: one entry by its master id, and the whole list, each as an ApiResponse.
 */
package card.helpers

import ru.cyvezo.transport.api.models.ApiResponse
import ru.cyvezo.transport.api.models.faq.FaqListResponseData
import ru.cyvezo.transport.api.models.faq.FaqResponseData

interface FaqHelper {
    suspend fun getFaq(masterId: Int): ApiResponse<FaqResponseData>

    suspend fun getFaqList(): ApiResponse<FaqListResponseData>
}
