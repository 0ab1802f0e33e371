/*
 * Status plus issue data, which carries the created operation.
 */
package ru.cyvezo.transport.api.models.card

data class CardIssueResponse(
    val status: Int = 0,
    val data: CardIssueResponseData? = null,
)
