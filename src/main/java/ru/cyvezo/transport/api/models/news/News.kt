/*
 * A full news item: text fields, created and updated stamps, pinned and read flags, map id and
 * category.
 */
package ru.cyvezo.transport.api.models.news

data class News(
    val id: Int = 0,
    val title: String = "",
    val description: String = "",
    val created: String = "",
    val updated: String = "",
    val pinned: Boolean = false,
    val read: Boolean = false,
    val map: Int = 0,
    val category: String = "",
)
