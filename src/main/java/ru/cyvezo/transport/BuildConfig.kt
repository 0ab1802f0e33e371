/*
 * Fixed build constants, plus a server URL read from a system property on every access, so
 * BASE_URLS follows any later change.
 */
package ru.cyvezo.transport

/** Build settings; with no Gradle this is a plain class. The server's base URL can be set with -Dtransport.api.url. */
object BuildConfig {
    const val DEBUG = false
    const val REGION_ID = 40

    val API_URL: String get() = System.getProperty("transport.api.url", "http://localhost:8080/")

    /** The pages of the app's own server, which open inside the app. */
    val BASE_URLS: List<String> get() = listOf(API_URL)
}
