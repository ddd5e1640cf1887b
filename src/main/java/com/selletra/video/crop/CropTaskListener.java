/*
 * Receives the native crop's events and reports progress to ConvertManager. On failure it deletes
 * the partial file, then either calls ConvertManager.convert(true) when there is no input path or
 * retries with ffmpeg into the same output path.
 */
package com.selletra.video.crop;

import android.text.TextUtils;

import com.selletra.video.analytics.AnalyticsKt;
import com.selletra.video.convert.ConvertManager;
import com.selletra.video.media.composer.Mp4Composer;
import com.selletra.videoking.R;

import kotlin.text.StringsKt;

import java.io.File;

public final class CropTaskListener implements Mp4Composer.Listener {
    final CropTask cropTask;
    final File outFile;

    CropTaskListener(CropTask cropTask, File outFile) {
        this.cropTask = cropTask;
        this.outFile = outFile;
    }

    @Override
    public void onProgress(float progress) {
        String title = cropTask.cropActivity.getString(R.string.video_crop);
        String name = outFile.getName();
        // Scales the progress by 100, e.g. 0.25 is reported as 25.
        ConvertManager.notifyProgress(title, name, progress * 100);
    }

    @Override
    public void onFailed(Exception exception) {
        // The event name ends with the input's extension, e.g. "mp4", or with the whole path when
        // it has no dot.
        AnalyticsKt.logEventDefault("NativeCrop_Failure_"
                + StringsKt.substringAfterLast(cropTask.inputPath, ".", cropTask.inputPath));
        outFile.delete();
        if (TextUtils.isEmpty(cropTask.inputPath)) {
            ConvertManager.convert(true);
        } else {
            // fall back to the ffmpeg crop when the native one fails
            CropTask task = cropTask;
            CropActivity.access$startFfmpegCrop(task.cropActivity, task.inputPath, task.outputPath, task.duration,
                    task.quality);
        }
    }

    @Override
    public void onCompleted(boolean canceled) {
        // Reported before a cancelled output file is deleted.
        ConvertManager.convert(canceled, cropTask.outputPath);
        String event;
        if (canceled) {
            outFile.delete();
            event = "NativeCrop_Cancel";
        } else {
            event = "NativeCrop_Success";
        }
        AnalyticsKt.logEventDefault(event);
    }
}
