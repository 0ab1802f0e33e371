package androidx.constraintlayout.core

import ru.cyvezo.transport.App

/** App helpers kept under this name. */
object h_2 {
    @JvmStatic
    fun g(group: String, mode: Int, key: String, def: String?): String? =
        App.getContext().getSharedPreferences(group, mode).getString(key, def)
}
