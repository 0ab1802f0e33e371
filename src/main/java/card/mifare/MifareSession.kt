/*
 * A card screen sets tag; then initMifare wraps it as MifareClassic, checkConnection connects, and
 * authenticateSector opens a sector. Setting a new tag drops the old wrapper.
 */
package card.mifare

import android.app.Activity
import android.app.PendingIntent
import android.content.Intent
import android.nfc.NfcAdapter
import android.nfc.Tag
import android.nfc.tech.MifareClassic
import java.io.IOException

/** The MIFARE Classic card last tapped: the tag that the card screens hand in, connected and authenticated here. */
object MifareSession {
    var tag: Tag? = null
        set(value) {
            // Clearing the wrapper makes the next initMifare build one for the new tag instead of
            // reusing the old card's.
            field = value
            mifareClassic = null
        }
    var mifareClassic: MifareClassic? = null

    fun initMifare() {
        if (mifareClassic == null) mifareClassic = tag?.let { MifareClassic.get(it) }
    }

    fun checkConnection(): Boolean = try {
        // False when no wrapper exists or when connect fails with IOException; a connection that
        // is already open is reused.
        mifareClassic?.run { if (!isConnected) connect(); isConnected } == true
    } catch (e: IOException) {
        false
    }

    fun authenticateSector(sector: Int, key: ByteArray): Boolean = try {
        // Tries the key as key A and then as key B. initMifare must have run first, or this
        // throws.
        mifareClassic!!.authenticateSectorWithKeyA(sector, key) || mifareClassic!!.authenticateSectorWithKeyB(sector, key)
    } catch (e: IOException) {
        false
    }

    /** Sends the tags of cards tapped while the activity is in front to the activity itself. */
    @JvmStatic
    fun enableNfcForeground(activity: Activity) {
        val intent = Intent(activity, activity.javaClass).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
        val pending = PendingIntent.getActivity(activity, 0, intent, PendingIntent.FLAG_MUTABLE)
        // A phone without NFC has no adapter, so nothing is enabled; the null filters let every
        // tag through.
        NfcAdapter.getDefaultAdapter(activity)?.enableForegroundDispatch(activity, pending, null, null)
    }
}
