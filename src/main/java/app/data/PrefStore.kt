/*
 * Reads and writes the default SharedPreferences of AppInitializer.application, so init must run
 * after AppInitializer.start and before any get, set or put.
 */
package app.data

import android.content.SharedPreferences
import android.preference.PreferenceManager
import app.init.AppInitializer

/**
 * The app's key-value store (Strings and Ints) in its default SharedPreferences. A missing key
 * reads as "".
 */
object PrefStore {

    private lateinit var preferences: SharedPreferences

    fun init() {
        preferences = PreferenceManager.getDefaultSharedPreferences(AppInitializer.application)
    }

    /**
     * The cast is unchecked: a stored Int read as String, or a missing key read as Int, fails with
     * ClassCastException where the caller uses the value.
     */
    @Suppress("UNCHECKED_CAST")
    operator fun <T> get(key: String): T = (preferences.all[key] ?: "") as T

    operator fun set(key: String, value: Any?) = put(key, value)

    fun put(key: String, value: Any?) {
        val editor = preferences.edit()
        // null removes the key, an Int stays an Int, and anything else is stored as its toString,
        // so 5L comes back as the String "5".
        when (value) {
            null -> editor.remove(key)
            is Int -> editor.putInt(key, value)
            else -> editor.putString(key, value.toString())
        }
        editor.apply()
    }
}
