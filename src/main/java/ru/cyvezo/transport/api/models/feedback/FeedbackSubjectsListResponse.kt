/*
 * Status plus the feedback subjects, each an id with a name.
 */
package ru.cyvezo.transport.api.models.feedback

data class FeedbackSubjectsListResponse(
    val status: Int = 0,
    val data: List<FeedbackSubject> = emptyList(),
)

data class FeedbackSubject(val id: Int = 0, val name: String = "")
