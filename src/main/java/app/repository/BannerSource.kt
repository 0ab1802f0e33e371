/*
 * Declares a suspending source that returns banners by type, limit and language, and refreshes
 * them.
 */
package app.repository

import ru.cyvezo.transport.api.models.banner.Banner

interface BannerSource {
    suspend fun getBanners(
        type: Int,
        limit: Int,
        language: String
    ): List<Banner>

    suspend fun refreshBanners(type: Int, limit: Int, language: String)
}
