/*
 * Thin wrappers over the app context's SharedPreferences. Each call opens the named file in the
 * given mode and reads or writes one key.
 */
package helpers

import ru.cyvezo.transport.App

/** Settings read from and written to the settings file [group], opened in [mode]. */
object Prefs {
    @JvmStatic
    fun getString(group: String, mode: Int, key: String, def: String?): String? =
        App.getContext().getSharedPreferences(group, mode).getString(key, def)

    @JvmStatic
    fun getInt(group: String, mode: Int, key: String, def: Int): Int =
        App.getContext().getSharedPreferences(group, mode).getInt(key, def)

    /**
     * commit writes synchronously and returns whether the write succeeded.
     */
    @JvmStatic
    fun putInt(group: String, mode: Int, key: String, value: Int) =
        App.getContext().getSharedPreferences(group, mode).edit().putInt(key, value).commit()
}
