/*
 * Status plus one full News item, or null.
 */
package ru.cyvezo.transport.api.models.news

data class NewsResponse(
    val status: Int = 0,
    val news: News? = null,
)
