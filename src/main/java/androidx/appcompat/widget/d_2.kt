package androidx.appcompat.widget

import androidx.lifecycle.MutableLiveData
import errors.ErrorResult
import ru.cyvezo.transport.App

/** App helpers kept under this name. */
object d_2 {
    /** Hands an error to the screen that observes [target]. */
    @JvmStatic
    fun t(e: Throwable, flag: Boolean, target: MutableLiveData<in ErrorResult>) = target.postValue(ErrorResult(e, flag))

    @JvmStatic
    fun u(group: String, mode: Int, key: String, value: Int) =
        App.getContext().getSharedPreferences(group, mode).edit().putInt(key, value).commit()
}
