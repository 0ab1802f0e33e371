/*
 * Keeps one Retrofit ApiService with Gson conversion as shared state; @Synchronized stops
 * concurrent callers from building two at once.
 */
package ru.cyvezo.transport.api.helpers

import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import ru.cyvezo.transport.BuildConfig

/** Builds ApiService on the server that BuildConfig.API_URL names, and again when that setting changes. */
object ApiClient {
    private var url: String? = null
    private var service: ApiService? = null

    @Synchronized
    fun apiService(): ApiService {
        val base = BuildConfig.API_URL
        // Built on the first call, and again whenever the base URL differs from the one last used.
        if (service == null || url != base) {
            service = Retrofit.Builder()
                .baseUrl(base)
                .addConverterFactory(GsonConverterFactory.create())
                .build()
                .create(ApiService::class.java)
            url = base
        }
        return service!!
    }
}
