/*
 * Answers NFC card-emulation commands like HCEService, but builds its own workers instead of
 * receiving them. On the first command it creates a card worker, then a
 * VirtualKZHNOCipurseAPDUWorkerImpl around that card worker and a crypto worker, and keeps both
 * for later commands to the same service instance. Each command is logged, checked for card
 * availability, and either passed to the APDU worker or answered with 6A82.
 */
package ru.cyvezo.transport.virtualcard

import android.nfc.cardemulation.HostApduService
import android.os.Bundle
import card.mifare.AppLogger as Logger
import card.mifare.fromHex
import card.mifare.toHex
import ru.cyvezo.transport.App

class KZHNOHCEService : HostApduService() {

    var cardWorker : VirtualCipurseCardWorkerImpl? = null
    var apduWorker : VirtualCipurseAPDUWorker? = null

    /**
     * Same rule as in HCEService: a positive cardState other than 3 counts as available, otherwise
     * App.isReady() decides, and any exception counts as unavailable.
     */
    private fun checkCardAvailable(): Boolean {
        try {
            return if (App.cardState != 3 && App.cardState > 0)
                true
            else
                App.isReady()
        } catch (e: Exception) {
            return false
        }
    }

    override fun onDeactivated(reason: Int) {
        Logger.log("HCE_EMULATOR", "DEACTIVATED", false)
    }

    override fun processCommandApdu(apdu: ByteArray, extras: Bundle?): ByteArray {
        Logger.log("HCE_EMULATOR", "ACTIVE", false)
        Logger.log("APDU_CMD", apdu.toHex(), false)
        // The card worker is created first because the APDU worker's constructor takes it. Both
        // are built before the availability check, so they exist even when 6A82 is returned.
        if(this.cardWorker == null) this.cardWorker = VirtualCipurseCardWorkerImpl()
        if(this.apduWorker == null) this.apduWorker = VirtualKZHNOCipurseAPDUWorkerImpl(cardWorker!!, VirtualCipurseCryptoWorkerImpl())
        return if (checkCardAvailable()) {
            val response = apduWorker!!.processAPDU(apdu)
            Logger.log("APDU_RES", response.toHex(), false)
            response
        }
        else
            "6A82".fromHex()
    }
}
