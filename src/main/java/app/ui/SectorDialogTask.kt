/*
 * A Runnable whose behaviour is chosen by constructor argument order. With (dialog, position) it
 * shows the complete-operation sheet for that sector's stored operation. With (position, dialog)
 * it dismisses the balance sheet, but only when position matches the sector of the card result on
 * the current page.
 */
package app.ui

import card.mifare.AppLogger

/**
 * Runnable для отображения диалогов сектора карты.
 */
class SectorDialogTask : Runnable {
    private val kind: Int
    private val dialog: CardBalanceFragment
    private val position: Int?

    constructor(dialog: CardBalanceFragment, position: Int?) {
        kind = 0 // показ диалога операции
        this.dialog = dialog
        this.position = position
    }

    /**
     * Takes the same parameter types as the first constructor in swapped order, and that order
     * alone selects the dismiss behaviour.
     */
    constructor(position: Int?, dialog: CardBalanceFragment) {
        kind = 1 // закрытие диалога для текущего сектора
        this.position = position
        this.dialog = dialog
    }

    override fun run() {
        when (kind) {
            0 -> { // показ диалога операции
                try {
                    AppLogger.Logger.log("BALANCE_DIALOG", "SHOW_FROM_CREATE", false)
                    // A null position, a missing sector operation or a null status throws into the
                    // catch below, so no sheet appears.
                    dialog.showCompleteOperationSheet(
                        position!!,
                        (dialog.sharedViewModel.sectorOperations[position]!!).operationStatus!!,
                        (dialog.sharedViewModel.sectorOperations[position]!!).operationId,
                        (dialog.sharedViewModel.sectorOperations[position]!!).operationType
                    )
                } catch (ignored: Exception) {
                }
            }
            else -> { // закрытие диалога для текущего сектора
                // This lookup runs outside the try, so a currentPage outside cardResults
                // propagates out of run.
                val currentIndex = dialog.cardResults[dialog.currentPage].state.sector
                // For example, position 3 with the current sector 3 dismisses the sheet, while any
                // other value, including null, leaves it open.
                if (position == currentIndex) {
                    try {
                        if (dialog.balanceSheet != null) {
                            dialog.balanceSheet!!.dismiss()
                        }
                    } catch (ignored: Exception) {
                    }
                }
            }
        }
    }
}
