/*
 * Caches banner lists per map type and language in memory; a missing pair is loaded through
 * refreshBanners, which takes the region's list and fetches each banner in that language.
 */
package app.repository

import card.mifare.AppConfig
import errors.ApiException
import ru.cyvezo.transport.api.helpers.ApiService
import ru.cyvezo.transport.api.models.banner.Banner

/** Banners of a map (the type) in one language, loaded once and kept until refreshed. */
class BannerSourceImpl(private val apiService: ApiService) : BannerSource {
    private val banners = HashMap<Pair<Int, String>, List<Banner>>()

    override suspend fun getBanners(type: Int, limit: Int, language: String): List<Banner> {
        // Only a missing pair is loaded; refreshBanners must be called to replace a cached one.
        if (type to language !in banners) refreshBanners(type, limit, language)
        // The first load already keeps at most its limit: after limit 3, asking for 5 still yields
        // 3.
        return banners[type to language].orEmpty().take(limit)
    }

    override suspend fun refreshBanners(type: Int, limit: Int, language: String) {
        val response = apiService.getBannersListByMap(AppConfig.region, type)
        // On HTTP success the body's status decides, otherwise the HTTP code; any non-zero value
        // throws.
        val status = if (response.isSuccessful) response.body()!!.status else response.code()
        if (status != 0) throw ApiException(status)
        banners[type to language] = response.body()!!.data.take(limit).mapNotNull {
            // A banner whose language request fails or has a non-zero status is left out.
            apiService.getBannerByLanguage(AppConfig.region, it.id, language).body()?.takeIf { b -> b.status == 0 }?.data
        }
    }
}
