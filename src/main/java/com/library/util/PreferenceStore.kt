/*
 * Reads and writes single values in private SharedPreferences files opened by name through
 * AppHolder's context, so AppHolder must be attached before the first call. get picks the typed
 * getter from the runtime type of the default, and put picks the typed setter from the value's
 * type. Any other type, null included, throws IllegalArgumentException.
 */
package com.library.util

import android.content.Context
import com.library.common.base.AppHolder

/** Typed values in named SharedPreferences files; the default's type picks the getter. */
object PreferenceStore {

    @Suppress("UNCHECKED_CAST")
    fun <T> get(file: String, key: String, default: T): T {
        val prefs = AppHolder.appContext.getSharedPreferences(file, Context.MODE_PRIVATE)
        // For example, get(file, key, 0) reads an Int and get(file, key, 0L) reads a Long from the
        // same key; a Double default throws.
        return when (default) {
            is Boolean -> prefs.getBoolean(key, default)
            is Int -> prefs.getInt(key, default)
            is Long -> prefs.getLong(key, default)
            is Float -> prefs.getFloat(key, default)
            is String -> prefs.getString(key, default)
            else -> throw IllegalArgumentException("unsupported preference type for $key")
        } as T
    }

    fun <T> put(file: String, key: String, value: T) {
        val editor = AppHolder.appContext.getSharedPreferences(file, Context.MODE_PRIVATE).edit()
        when (value) {
            is Boolean -> editor.putBoolean(key, value)
            is Int -> editor.putInt(key, value)
            is Long -> editor.putLong(key, value)
            is Float -> editor.putFloat(key, value)
            is String -> editor.putString(key, value)
            else -> throw IllegalArgumentException("unsupported preference type for $key")
        }
        // apply writes to disk in the background, but a get right after it already sees the new
        // value.
        editor.apply()
    }
}
