package com.library.common.base

import android.app.Application
import android.content.Context
import android.content.pm.ApplicationInfo
import android.util.Log
import com.library.util.PreferenceStore

/**
 * Holds the running application for code that has no context at hand. BaseApplication attaches
 * itself before onCreate; the other names are the ones the callers use for the same thing.
 */
object AppHolder {
    private const val VERSION_FILE = "app_holder"
    private const val VERSION_KEY = "last_version"

    /**
     * Set only through attach. Any read before attach, including the getters below, throws
     * UninitializedPropertyAccessException.
     */
    @JvmStatic
    lateinit var app: BaseApplication
        private set

    @JvmStatic
    val context: Context get() = app

    @JvmStatic
    val appContext: Context get() = app

    @JvmStatic
    val application: Application get() = app

    @JvmStatic
    fun app(): BaseApplication = app

    @JvmStatic
    fun attach(application: BaseApplication) {
        app = application
    }

    /**
     * Reads the debuggable flag of the installed application, not a build-time constant.
     */
    @JvmStatic
    fun isDebug(): Boolean = (app.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE) != 0

    /** Version code stored by the last run, 0 before the first one. */
    @JvmStatic
    fun lastVersion(): Int = PreferenceStore.get(VERSION_FILE, VERSION_KEY, 0)

    /**
     * Stored under the same file and key that lastVersion reads, so the next run sees this value.
     */
    @JvmStatic
    fun saveVersion(version: Int) = PreferenceStore.put(VERSION_FILE, VERSION_KEY, version)

    /** Notes a caught failure in the log; the callers go on with their fallback. */
    @JvmStatic
    fun reportError() {
        // A fresh Throwable records the caller's stack; the failure that was caught is not logged.
        Log.w("AppHolder", "caught failure", Throwable())
    }

    @JvmStatic
    fun handleError() = reportError()

    @JvmStatic
    fun notifyFailure() = reportError()

    @JvmStatic
    fun reportFailure() = reportError()

    /** Runs block and hands back its value, or null when it throws. */
    @JvmStatic
    fun <T> runCatchingOrNull(block: () -> T): T? = try {
        // Only Exception is caught, so an Error still propagates. A null result may also mean
        // block returned null.
        block()
    } catch (e: Exception) {
        reportError()
        null
    }

    /** Runs block; a throw is noted and swallowed. */
    @JvmStatic
    fun exceptional(block: () -> Unit) {
        runCatchingOrNull(block)
    }

    @JvmStatic
    fun onExceptionCaught() = reportError()

    @JvmStatic
    fun logEvent(event: String) {
        Log.i("AppHolder", "event $event")
    }
}

/** The same holder under the name BaseApplication attaches to. */
typealias AppContextHolder = AppHolder
