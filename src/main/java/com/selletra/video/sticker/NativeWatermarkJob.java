/*
 * A conversion job that burns a watermark bitmap into a video through FfmpegUtil, started by
 * WatermarkActivity after the Mp4Composer job has failed. finish runs the conversion in one
 * addWatermark call, using the stored request and the output file's absolute path. cancel goes to
 * the shared FfmpegUtil instance, not to state held by this job.
 */
package com.selletra.video.sticker;

import android.graphics.Bitmap;
import android.util.Size;

import com.selletra.video.convert.ConvertJob;
import com.selletra.video.ffmpeg.FfmpegUtil;

import java.io.File;

public final class NativeWatermarkJob implements ConvertJob {
   final File outFile;
   final String inputPath;
   final long duration;
   final Bitmap watermark;
   final Size size;
   final int rotation;

   NativeWatermarkJob(File outFile, String inputPath, long duration, Bitmap watermark, Size size, int rotation) {
      super();
      this.outFile = outFile;
      this.inputPath = inputPath;
      this.duration = duration;
      this.watermark = watermark;
      this.size = size;
      this.rotation = rotation;
   }

   @Override
   public void cancel() {
      FfmpegUtil.INSTANCE.cancel();
   }

   @Override
   public void finish() {
      String output = this.outFile.getAbsolutePath();
      FfmpegUtil.INSTANCE.addWatermark(this.inputPath, output, this.duration, this.watermark, this.size, this.rotation);
   }
}
