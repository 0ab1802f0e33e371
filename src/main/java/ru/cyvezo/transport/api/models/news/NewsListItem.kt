/*
 * A news entry in a list, carrying only its id.
 */
package ru.cyvezo.transport.api.models.news

data class NewsListItem(val id: Int = 0)
