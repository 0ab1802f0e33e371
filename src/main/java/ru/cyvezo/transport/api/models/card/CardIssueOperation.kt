/*
 * Operation created by an issue request: its id and an optional URL.
 */
package ru.cyvezo.transport.api.models.card

data class CardIssueOperation(
    val id: Int = 0,
    val url: String? = null,
)
