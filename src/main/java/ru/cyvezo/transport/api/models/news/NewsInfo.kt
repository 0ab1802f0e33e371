/*
 * News summary: id, title, created stamp, pinned and read flags, and category.
 */
package ru.cyvezo.transport.api.models.news

data class NewsInfo(
    val id: Int = 0,
    val title: String = "",
    val created: String = "",
    val pinned: Boolean = false,
    val read: Boolean = false,
    val category: String = "",
)
