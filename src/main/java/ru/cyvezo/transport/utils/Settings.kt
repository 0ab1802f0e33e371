/*
 * Thin wrappers over named SharedPreferences files: every call looks the file up by group, and
 * every write commits with apply, which updates memory at once and writes to disk in the
 * background.
 */
package ru.cyvezo.transport.utils

import android.content.Context
import android.content.SharedPreferences
import ru.cyvezo.transport.App

/** Values kept in the app's SharedPreferences files; group is the file name. */
object Settings {
    private fun prefs(group: String): SharedPreferences = App.getContext().getSharedPreferences(group, Context.MODE_PRIVATE)

    fun getInt(group: String, key: String, def: Int = 0): Int = prefs(group).getInt(key, def)

    /**
     * Unlike getInt and getString, getBoolean gives def no default value.
     */
    fun getBoolean(group: String, key: String, def: Boolean): Boolean = prefs(group).getBoolean(key, def)

    fun getString(group: String, key: String, def: String? = null): String? = prefs(group).getString(key, def)

    /**
     * Unlike the other setters, putInt takes the value as its first argument.
     */
    fun putInt(value: Int, group: String, key: String) = prefs(group).edit().putInt(key, value).apply()

    fun putLong(group: String, key: String, value: Long) = prefs(group).edit().putLong(key, value).apply()

    fun putBoolean(group: String, key: String, value: Boolean) = prefs(group).edit().putBoolean(key, value).apply()

    fun putString(group: String, key: String, value: String?) = prefs(group).edit().putString(key, value).apply()

    fun remove(group: String, key: String) = prefs(group).edit().remove(key).apply()

    /**
     * Writes to the file named settings, under a fixed key.
     */
    fun setBackgroundWarningRequired(required: Boolean) =
        putBoolean("settings", "virtual-card-background-warning-required", required)
}
