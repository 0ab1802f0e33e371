package ru.cyvezo.transport.cache.news

/**
 * A cached news row, kept under the card number (or locale token), region id (or list page offset) and count (or
 * page size) it was stored for; one news id may have rows under several of them.
 */
data class NewsItemDB(
    val id: Int,
    val title: String,
    val description: String,
    val created: Long,
    val updated: Long,
    val cardNumber: String,
    val pinned: Boolean,
    val read: Boolean,
    val map: Int,
    val newsOffset: Int,
    val category: String,
    val regionId: Int,
)
