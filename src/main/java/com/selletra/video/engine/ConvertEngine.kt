package com.selletra.video.engine

import com.arthenica.mobileffmpeg.FFmpeg

/**
 * The single FFmpeg engine that every conversion task runs its commands on; cancelling stops the
 * command that is running, which then ends with the cancel return code.
 */
object ConvertEngine {
    /**
     * This stops whichever command is running, not one task's command.
     */
    fun cancel() {
        FFmpeg.cancel()
    }
}
