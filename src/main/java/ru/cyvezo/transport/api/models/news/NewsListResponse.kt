/*
 * Status plus news ids, listed under newsList.
 */
package ru.cyvezo.transport.api.models.news

data class NewsListResponse(
    val status: Int = 0,
    val newsList: List<NewsListItem> = emptyList(),
)
