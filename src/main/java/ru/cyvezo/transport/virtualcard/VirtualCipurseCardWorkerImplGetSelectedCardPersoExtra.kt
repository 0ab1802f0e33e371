/*
 * Puts getPCardInfoDetail(vid) into the caller's reference, leaving it untouched if that call
 * throws.
 */
package ru.cyvezo.transport.virtualcard

import kotlin.jvm.internal.Ref

suspend fun VirtualCipurseCardWorkerImpl.getSelectedCardPersoExtra(
    cardInfoDetails: Ref.ObjectRef<PCardInfoDetail?>,
    vid: String
) {

    try { cardInfoDetails.element = getPCardInfoDetail(vid) } catch (ex:Exception) { }

}
