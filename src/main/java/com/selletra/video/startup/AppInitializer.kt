package com.selletra.video.startup

import android.app.Application
import android.os.Build
import com.library.common.base.BaseApplication
import com.library.util.logDebug
import com.selletra.video.extension.UmHelper

/**
 * What the app starts at launch, in the main process: UMeng (pre-init until the agreement is
 * accepted, then UMeng and Pangle in full, see [UmHelper]) and the application's own modules.
 */
class AppInitializer private constructor() {

    companion object {
        fun initialize(app: Application) {
            UmHelper.instance.setup(app)
            // Application.getProcessName needs API 28. Older devices report the package name
            // instead, so there every process passes as the main one.
            val process = if (Build.VERSION.SDK_INT >= 28) Application.getProcessName() else app.packageName
            logDebug("AppInitializer", "initModules process=$process")
            (app as? BaseApplication)?.initModules(process)
        }
    }
}
