/*
 * Issue request fields, all optional: sign, type, card id, record, validator type.
 */
package ru.cyvezo.transport.api.models.card

data class CardIssueRequestBody(
    val sign: String? = null,
    val type: Int? = null,
    val cardId: Int? = null,
    val record: String? = null,
    val validatorType: Int? = null,
)
