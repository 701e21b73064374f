package com.velvenix.liveev.car

/** Persisted key-value store behind [CarPrefs]; writes report whether they were stored. */
interface CarKeyValueStore {
    fun getString(key: String): String?

    /** A null value removes the key. */
    fun putString(key: String, value: String?): Boolean

    /** Null when the key is unset. */
    fun getBoolean(key: String): Boolean?

    fun putBoolean(key: String, value: Boolean): Boolean
}
