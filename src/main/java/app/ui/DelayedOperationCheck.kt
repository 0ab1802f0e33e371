/*
 * Re-checks a sector's pending operation after a delay, through the balance fragment's shared and
 * balance view models.
 */
package app.ui

import ru.cyvezo.transport.api.models.card.SectorOperationInfo

/**
 * After a sector's result sheet closed while the sector has another operation waiting: the 200 ms check ([kind]
 * given) takes that operation as the sector's pending one and asks for its status; the 15 s check asks again.
 */
class DelayedOperationCheck private constructor(private val sector: Int, private val kind: Int?, private val owner: CardBalanceFragment) : Runnable {
    /**
     * Boxing kind to Int? keeps this apart from the private constructor; only its presence
     * matters.
     */
    constructor(sector: Int, kind: Int, owner: CardBalanceFragment) : this(sector, kind as Int?, owner)

    constructor(sector: Int, owner: CardBalanceFragment) : this(sector, null, owner)

    override fun run() {
        // A detached fragment drops the check.
        if (!owner.isAdded) return
        val shared = owner.sharedViewModel
        if (kind != null) {
            // Without an active operation the check stops.
            val active = shared.sectorResults[sector]?.options?.activeOperation ?: return
            shared.sectorInfos[sector] = SectorOperationInfo(18, active.id, active.type)
        }
        // With no stored info for the sector, no request is made.
        owner.balanceViewModel.makeRequest(shared.cardNumber, sector, shared.sectorInfos[sector] ?: return)
    }
}
