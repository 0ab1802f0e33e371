package helpers

import androidx.lifecycle.MutableLiveData
import errors.ErrorResult
import java.util.Locale
import ru.cyvezo.transport.App

/** App helpers. */
object AppHelpers {
    /** Set once a successful card write has been counted for the review prompt in this run of the app. */
    @JvmField
    var writeCounted = false

    /** [dp] in pixels of this screen. */
    @JvmStatic
    fun dpToPx(dp: Int) = (dp * App.getContext().resources.displayMetrics.density).toInt()

    /** A length as the two hex digits of its byte (the Lc of a command APDU). */
    @JvmStatic
    fun lengthHex(length: Int) = "%02X".format(length)

    /** The suffix of settings kept per language of the server's texts. */
    @JvmStatic
    fun languageSuffix(): String = Locale.getDefault().language

    /** Hands an error to the screen that observes [target]. */
    @JvmStatic
    fun postError(e: Throwable, flag: Boolean, target: MutableLiveData<in ErrorResult>) = target.postValue(ErrorResult(e, flag))
}
