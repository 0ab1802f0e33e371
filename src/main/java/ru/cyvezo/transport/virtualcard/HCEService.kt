/*
 * Answers NFC card-emulation commands. Each command APDU is logged as hex; if the card is
 * available, the command goes to apduWorker, whose response is logged and returned, and otherwise
 * the fixed response 6A82 is returned without calling the worker. Availability comes from
 * App.cardState and App.isReady().
 */
package ru.cyvezo.transport.virtualcard

import android.nfc.cardemulation.HostApduService
import android.os.Bundle
import card.mifare.AppLogger as Logger
import card.mifare.fromHex
import card.mifare.toHex
import dagger.hilt.android.AndroidEntryPoint
import javax.inject.Inject
import ru.cyvezo.transport.App
import ru.cyvezo.transport.CityExport

/**
 * Both workers come from CityExport when the service is created, before the system delivers any command APDU.
 */
@AndroidEntryPoint
class HCEService : HostApduService()
{
    @Inject
    lateinit var apduWorker: VirtualCipurseAPDUWorker

    @Inject
    lateinit var cardWorker: VirtualCipurseCardWorker

    init {
        Logger.log("CARDINIT", "INIt HCEService", false)
    }

    /**
     * Returns true when cardState is positive and not 3. States 0, 3 or negative fall back to
     * App.isReady(), and any exception from either counts as unavailable.
     */
    private fun checkCardAvailable(): Boolean
    {
        try
        {
            return if (App.cardState != 3 && App.cardState > 0)
            {
                true
            }
            else
            {
                App.isReady()
            }
        }
        catch (e: Exception)
        {
            return false
        }
    }

    override fun onCreate() {
        // super.onCreate() runs first, and the assignments below then replace the injected values,
        // so processCommandApdu uses the CityExport workers.
        super.onCreate()
        apduWorker = CityExport.instance.apduWorker()
        cardWorker = CityExport.instance.cardWorker()
    }

    override fun onDeactivated(reason: Int) {
        Logger.log("HCE_EMULATOR", "DEACTIVATED", false)
    }

    /**
     * Runs for each command APDU and must return response bytes even when the card is unavailable.
     */
    override fun processCommandApdu(apdu: ByteArray, extras: Bundle?): ByteArray
    {
        Logger.log("HCE_EMULATOR", "ACTIVE", false)
        Logger.log("APDU_CMD", apdu.toHex(), false)
        return if (checkCardAvailable())
        {
            var response = apduWorker.processAPDU(apdu)
            Logger.log("APDU_RES", response.toHex(), false)
            response
        }
        else
            "6A82".fromHex()
    }

}
