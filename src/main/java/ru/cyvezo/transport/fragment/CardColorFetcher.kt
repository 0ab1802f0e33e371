/*
 * Reads a card's color from the repository into a shared Ref; a null cardId or any repository
 * error leaves the Ref's previous value.
 */
package ru.cyvezo.transport.fragment

import kotlin.jvm.internal.Ref
import ru.cyvezo.transport.virtualcard.CardColor

class CardColorFetcher(
    private val result: Ref.ObjectRef<CardColor>,
    private val model: VirtualCardViewModel,
    private val cardId: Int?
) {
    fun invoke() {
        try {
            result.element = model.cardRepository.worker().getCardColor(cardId!!)
        } catch (_: Exception) {
        }
    }
}
