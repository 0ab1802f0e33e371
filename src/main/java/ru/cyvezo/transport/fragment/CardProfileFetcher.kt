/*
 * Stores a card's profile from the repository in the caller's Ref; a null cardId or a failed
 * lookup leaves the Ref as it was.
 */
package ru.cyvezo.transport.fragment

import kotlin.jvm.internal.Ref
import ru.cyvezo.transport.virtualcard.CardProfile

class CardProfileFetcher(
    private val profileRef: Ref.ObjectRef<CardProfile?>,
    private val model: VirtualCardViewModel,
    private val cardId: Int?
) {
    suspend operator fun invoke() {
        try {
            profileRef.element = model.cardRepository.worker().getCardProfile(cardId!!)
        } catch (_: Exception) {
        }
    }
}
