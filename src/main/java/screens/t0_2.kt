package screens

import android.app.Activity
import android.content.Intent
import android.provider.Settings
import androidx.appcompat.app.y_2
import ru.cyvezo.transport.R
import ru.cyvezo.transport.activity.NewMainActivity

/** Asks the user to switch NFC on, with a way to the phone's NFC settings. */
class t0_2(private val activity: NewMainActivity, private val host: Activity) : Runnable {
    override fun run() {
        if (activity.isFinishing) return
        val dialog = y_2(host, 10)
        dialog.d(true)
        dialog.e(host.getString(R.string.nfcOffDialogMessage))
        dialog.g(host.getString(R.string.nfcOffDialogPositive), { host.startActivity(Intent(Settings.ACTION_NFC_SETTINGS)) }, null)
        dialog.f(host.getString(R.string.nfcOffDialogNegative), { dialog.b() }, null)
        dialog.i()
    }
}
