package androidx.activity

import java.util.Locale
import ru.cyvezo.transport.App

/** App helpers kept under this name. */
object j_2 {
    /** Set once a successful card write has been counted for the review prompt in this run of the app. */
    @JvmField
    var a = false

    /** [dp] in pixels of this screen. */
    @JvmStatic
    fun l(dp: Int) = (dp * App.getContext().resources.displayMetrics.density).toInt()

    /** A length as the two hex digits of its byte (the Lc of a command APDU). */
    @JvmStatic
    fun A(length: Int) = "%02X".format(length)

    /** The suffix of settings kept per language of the server's texts. */
    @JvmStatic
    fun m(): String = Locale.getDefault().language
}
