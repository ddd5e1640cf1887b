/*
 * Holds the parameters of one split conversion and runs it when finish is called. finish uses
 * FfmpegUtil.extractMp3 for audio output and muteVideo for video output. cancel stops work through
 * the shared FfmpegUtil instance.
 */
package com.selletra.video.split;

import android.util.Size;

import com.selletra.video.convert.ConvertJob;
import com.selletra.video.ffmpeg.FfmpegUtil;

public final class SplitAudioJob implements ConvertJob {
    final boolean audioOnly;
    final String inputPath;
    final String outputPath;
    final long duration;
    final Size size;
    final int bitrate;

    SplitAudioJob(boolean audioOnly, String inputPath, String outputPath, long duration, Size size, int bitrate) {
        this.audioOnly = audioOnly;
        this.inputPath = inputPath;
        this.outputPath = outputPath;
        this.duration = duration;
        this.size = size;
        this.bitrate = bitrate;
    }

    @Override
    public void cancel() {
        // Goes through the shared FfmpegUtil instance rather than through any handle held by this
        // job.
        FfmpegUtil.INSTANCE.cancel();
    }

    @Override
    public void finish() {
        // Size and bitrate are only used for the video path; for audio they are null and 0.
        if (audioOnly) {
            FfmpegUtil.INSTANCE.extractMp3(inputPath, outputPath, duration);
        } else {
            FfmpegUtil.INSTANCE.muteVideo(inputPath, outputPath, duration, size, bitrate);
        }
    }
}
