/*
 * Response to sent feedback, carrying only a status.
 */
package ru.cyvezo.transport.api.models.feedback

data class FeedbackResponse(val status: Int = 0)
