package com.selletra.video.rotate;

import android.util.Size;

import com.selletra.video.convert.ConvertJob;
import com.selletra.video.ffmpeg.FfmpegUtil;
import com.selletra.video.mydocuments.StorageDirs;

import kotlin.text.StringsKt;

/**
 * Carries everything a rotate conversion needs so the conversion service can run or cancel it
 * later.
 */
public final class RotateJob implements ConvertJob {
    final String outputName;
    final String inputPath;
    final long duration;
    final int rotation;
    final Size size;
    final int bitrate;

    /**
     * The constructor is package-private, so only the rotate package builds these jobs.
     */
    RotateJob(String outputName, String inputPath, long duration, int rotation, Size size, int bitrate) {
        this.outputName = outputName;
        this.inputPath = inputPath;
        this.duration = duration;
        this.rotation = rotation;
        this.size = size;
        this.bitrate = bitrate;
    }

    @Override
    public void cancel() {
        // Cancelling stops whatever ffmpeg command is running, not only this job.
        FfmpegUtil.INSTANCE.cancel();
    }

    /**
     * The output file and size are both worked out when the job runs, not when it is built. If
     * inputPath has no dot, the whole path is passed as the extension.
     */
    @Override
    public void finish() {
        // The output file keeps the input's extension
        String output = StorageDirs.instance.createRotateFile(outputName, StringsKt.substringAfterLast(inputPath, ".", inputPath)).getAbsolutePath();
        // The output path is created before ffmpeg starts, so the file name is fixed even if the
        // conversion fails.
        // transpose (options 1 and 2) turns the frame by 90 degrees, so the output size swaps too.
        Size outSize = size != null && (rotation == 1 || rotation == 2) ? new Size(size.getHeight(), size.getWidth()) : size;
        // For example, 1920x1080 with rotation 1 or 2 becomes 1080x1920. Other rotation values
        // keep the size.
        FfmpegUtil.INSTANCE.rotate(inputPath, output, duration, rotation, outSize, bitrate);
    }
}
