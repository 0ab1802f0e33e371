/*
 * Holds the CardIssueOperation returned by an issue request, if any.
 */
package ru.cyvezo.transport.api.models.card

data class CardIssueResponseData(val operation: CardIssueOperation? = null)
