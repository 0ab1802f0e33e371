/*
 * Feedback: subject id, message, and an optional email and photo string.
 */
package ru.cyvezo.transport.api.models.feedback

data class FeedbackRequestBody(
    val subject: Int = 0,
    val message: String = "",
    val email: String? = null,
    val photo: String? = null,
)
