/*
 * Implements CarKeyValueStore with one private SharedPreferences file, writing synchronously and
 * reporting whether each write was saved.
 */
package com.velvenix.liveev.car

import android.content.Context
import android.content.SharedPreferences

class SharedPreferencesCarKeyValueStore(context: Context) : CarKeyValueStore {
    private val prefs: SharedPreferences = context.applicationContext.getSharedPreferences(
        "liveev_android_auto",
        Context.MODE_PRIVATE
    )

    override fun getString(key: String): String? = prefs.getString(key, null)

    override fun putString(key: String, value: String?): Boolean {
        val editor = prefs.edit()
        if (value == null) {
            editor.remove(key)
        } else {
            editor.putString(key, value)
        }
        // A null value removes the key; commit blocks until the write finishes and returns false
        // if it was not persisted.
        return editor.commit()
    }

    override fun getBoolean(key: String): Boolean? {
        // Checking contains first makes a missing key return null, so the default of true is never
        // returned.
        return if (prefs.contains(key)) prefs.getBoolean(key, true) else null
    }

    override fun putBoolean(key: String, value: Boolean): Boolean {
        return prefs.edit().putBoolean(key, value).commit()
    }
}
