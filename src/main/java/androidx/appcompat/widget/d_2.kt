package androidx.appcompat.widget

import androidx.lifecycle.MutableLiveData
import errors.ErrorResult

/** App helpers kept under this name. */
object d_2 {
    /** Hands an error to the screen that observes [target]. */
    @JvmStatic
    fun t(e: Throwable, flag: Boolean, target: MutableLiveData<in ErrorResult>) = target.postValue(ErrorResult(e, flag))
}
