/*
 * Status plus every CardProfile sent, an empty list by default.
 */
package ru.cyvezo.transport.api.models.card

import ru.cyvezo.transport.virtualcard.CardProfile

data class CardProfileListResponse(val status: Int = 0, val data: List<CardProfile> = emptyList())
