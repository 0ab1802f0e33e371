package ru.cyvezo.transport.api.models.feedback

data class FeedbackSubjectsListResponse(val status: Int = 0)
