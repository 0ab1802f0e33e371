/*
 * Status plus pinned news ids, listed under newsPinnedList.
 */
package ru.cyvezo.transport.api.models.news

data class NewsPinnedListResponse(
    val status: Int = 0,
    val newsPinnedList: List<NewsListItem> = emptyList(),
)
