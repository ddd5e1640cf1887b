/*
 * Runs one conversion job inside a foreground service. start stores the job in the companion and
 * starts the service with a fixed action; onStartCommand then posts the foreground notification
 * once, and performTask starts ConvertManager, registers the service for progress, and runs the
 * job's finish in a coroutine. Progress callbacks update the notification. onFinished sends
 * results to a screen when ConvertActivity is resumed and to a notification otherwise, or deletes
 * the outputs after a cancel; it then clears the job and stops. The job lives in the companion, so
 * a later start replaces the stored one.
 */
package com.selletra.video.convert

import android.app.Service
import android.content.Intent
import android.os.IBinder
import androidx.core.content.ContextCompat
import com.selletra.video.picker.MediaEntityKt.fileToMediaEntity
import com.selletra.video.result.MediaResultActivity
import com.library.util.logDebug
import com.library.common.base.AppHolder
import java.io.File
import kotlin.jvm.Synchronized
import kotlin.math.roundToInt
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

class ConvertService : Service(), ConvertProgressListener {
    companion object {

        /**
         * Shared by the static start and cancel calls and the running service; null means no job.
         */
        private var currentTask: ConvertJob? = null
        fun cancelConvert() = currentTask?.cancel()

        val isRunning get() = currentTask != null

        @Synchronized
        fun start(convertTask: ConvertJob) {
            val context = AppHolder.app()
            // Stored before the service starts because performTask reads it.
            currentTask = convertTask
            val intent = Intent(context, ConvertService::class.java)
            intent.action = "com.selletra.videoking.ACTION_PERFORM_CONVERT"
            // A service started this way must call startForeground soon, which initConverter does
            // first in onStartCommand.
            ContextCompat.startForegroundService(context, intent)
        }
    }

    /**
     * Keeps repeated start commands from posting channels and foreground again; stopService resets
     * it.
     */
    private var started = false

    private fun initConverter() {
        if (!started) {
            ConvertNotification.INSTANCE.createChannels()
            ConvertNotification.INSTANCE.startForeground(this)
            started = true
        }
    }


    /**
     * This lock is the service instance, separate from the companion lock used by start.
     */
    @Synchronized
    private fun performTask() {
        ConvertManager.startConverting()
        ConvertManager.addProgressListener(this)
        GlobalScope.launch { currentTask?.finish() }
        // Brings the progress screen up when it is not already in the foreground.
        if (!ConvertActivity.Companion.isActivityResumed()) {
            val intent = ConvertActivity.Companion.createPendingIntent()
            intent.send()
        }
    }

    private fun stopService(removeNotification: Boolean) {
        stopForeground(removeNotification)
        stopSelf()
        started = false
    }

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onProgress(title: String, fileName: String, progress: Float) {
        logDebug("ConvertService", "onProgressUpdate progress=${progress.toInt()}")
        // The notification rounds (42.6 shows 43) while the log truncates (42).
        ConvertNotification.INSTANCE.showConvertingNotification("$title:$fileName", progress.roundToInt())
    }

    override fun onFinished(isCancel: Boolean, outputs: Array<String>) {
        logDebug("ConvertService", "onProgressComplete isCancel=$isCancel")
        ConvertNotification.INSTANCE.cancelNotification()
        if (!isCancel) {
            // A single output opens the result screen or a finished notification; several outputs
            // go to the list screen or an outputs notification.
            if (outputs.size == 1) {
                val media = fileToMediaEntity(File(outputs[0]), true)
                logDebug("ConvertService", "进度界面是否存在：${ConvertActivity.Companion.isActivityResumed()}")
                if (!ConvertActivity.Companion.isActivityResumed()) {
                    ConvertNotification.INSTANCE.showFinishedNotification(media)
                } else MediaResultActivity.createPendingIntent(media).send()
            } else if (!ConvertActivity.Companion.isActivityResumed()) {
                ConvertNotification.INSTANCE.showOutputsNotification(outputs)
            } else ConvertResultListActivity.Companion.getPendingIntent(outputs).send()
        } else {
            // After a cancel, every listed output file is deleted.
            outputs.forEach { File(it).delete() }
        }
        // Cleared before stopping so isRunning reports false once the service goes away.
        currentTask = null
        stopService(true)
    }


    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        initConverter()
        // Start task if any
        when (intent?.action) {
            "com.selletra.videoking.ACTION_PERFORM_CONVERT" -> performTask()
        }
        // Uses the default start mode from Service.
        return super.onStartCommand(intent, flags, startId)
    }


}
