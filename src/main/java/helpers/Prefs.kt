package helpers

import ru.cyvezo.transport.App

/** A string read from the settings file [group], opened in [mode]. */
object Prefs {
    @JvmStatic
    fun getString(group: String, mode: Int, key: String, def: String?): String? =
        App.getContext().getSharedPreferences(group, mode).getString(key, def)
}
