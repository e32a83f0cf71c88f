/*
 * Wraps one private SharedPreferences file named data_preferences. Strings are read back, and
 * strings or booleans are written, one key per edit.
 */
package com.dorridor.uzbekchineese.translator_utils

import android.content.Context

/**
 * Keeps the app's small values in its SharedPreferences.
 */
class DataPreferenceUtils(context: Context) {
    private val preferences = context.getSharedPreferences("data_preferences", Context.MODE_PRIVATE)

    fun getStringValue(key: String): String? {
        // A key that was never saved gives null, because null is the default passed here.
        return preferences.getString(key, null)
    }

    fun save(key: String, value: String) {
        // apply() updates the in-memory values at once and writes to disk in the background, so a
        // new instance reads the value straight away.
        preferences.edit().putString(key, value).apply()
    }

    fun save(key: String, value: Boolean) {
        preferences.edit().putBoolean(key, value).apply()
    }
}
