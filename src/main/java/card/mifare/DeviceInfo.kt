/*
 * Reports whether the phone has an NFC adapter and whether it is switched on, along with the
 * phone's maker and model.
 */
package card.mifare

import android.nfc.NfcAdapter
import android.os.Build
import ru.cyvezo.transport.App

/** Facts of the phone the app runs on. */
object DeviceInfo {
    fun hasNfc() = NfcAdapter.getDefaultAdapter(App.getContext()) != null

    fun isNfcEnabled() = NfcAdapter.getDefaultAdapter(App.getContext())?.isEnabled == true

    fun manufacturer(): String = Build.MANUFACTURER

    fun model(): String = Build.MODEL
}
