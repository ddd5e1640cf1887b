/*
 * Records the installed version code on a background coroutine at start-up, calling onFirstRun or
 * onUpdate as the stored value dictates. It also registers itself with AppContextHolder once its
 * base context is attached.
 */
package com.library.common.base

import android.app.Application
import android.content.Context
import com.library.util.getVersionCode
import com.library.util.logDebug
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

abstract class BaseApplication : Application() {

    override fun onCreate() {
        super.onCreate()
        // Launched on GlobalScope, so the hooks run off the main thread.
        GlobalScope.launch {
            checkFirstRunOrUpdate()
        }
    }

    private fun checkFirstRunOrUpdate() {
        val lastVersion = AppHolder.lastVersion()
        val newVersion = getVersionCode()
        // A stored version of zero or less means first run. An equal or lower current version
        // returns before saving, so the stored value never decreases.
        if (lastVersion <= 0) {
            onFirstRun()
            logDebug("BaseApp", "App First Run")
        } else if (newVersion <= lastVersion) {
            return
        } else {
            onUpdate()
            logDebug("BaseApp", "App Update")
        }
        AppHolder.saveVersion(newVersion)
    }

    protected open fun onFirstRun() {}

    protected open fun onUpdate() {}

    abstract fun initModules(process: String?)

    override fun attachBaseContext(base: Context) {
        super.attachBaseContext(base)
        AppContextHolder.attach(this)
    }
}
