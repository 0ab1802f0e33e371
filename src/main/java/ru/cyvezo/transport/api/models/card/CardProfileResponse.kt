/*
 * Status plus one CardProfile, null when none was sent.
 */
package ru.cyvezo.transport.api.models.card

import ru.cyvezo.transport.virtualcard.CardProfile

data class CardProfileResponse(val status: Int = 0, val data: CardProfile? = null)
