package helpers

import ru.cyvezo.transport.App

/** Settings read from the settings file [group], opened in [mode]. */
object Prefs {
    @JvmStatic
    fun getString(group: String, mode: Int, key: String, def: String?): String? =
        App.getContext().getSharedPreferences(group, mode).getString(key, def)

    @JvmStatic
    fun getInt(group: String, mode: Int, key: String, def: Int): Int =
        App.getContext().getSharedPreferences(group, mode).getInt(key, def)
}
