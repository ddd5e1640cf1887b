/*
 * Runs a background crop: it builds an Mp4Composer from the media uri, the even crop rect and the
 * chosen quality, and keeps it so cancel can stop it. Progress, failure and completion go to a
 * CropTaskListener, which may hand the work to the ffmpeg crop.
 */
package com.selletra.video.crop;

import android.net.Uri;
import android.util.Size;

import com.selletra.video.convert.ConvertJob;
import com.selletra.video.media.composer.CropParams;
import com.selletra.video.media.composer.Mp4Composer;

import kotlin.Pair;

import java.io.File;

public final class CropTask implements ConvertJob {
    /**
     * Null until finish runs, so a cancel before that does nothing.
     */
    private Mp4Composer cropper;
    final CropActivity cropActivity;
    final String outputPath;
    final Uri uri;
    final int quality;
    final String inputPath;
    final long duration;

    CropTask(CropActivity cropActivity, String outputPath, Uri uri, int quality, String inputPath, long duration) {
        this.cropActivity = cropActivity;
        this.outputPath = outputPath;
        this.uri = uri;
        this.quality = quality;
        this.inputPath = inputPath;
        this.duration = duration;
    }

    @Override
    public void cancel() {
        Mp4Composer cropper = this.cropper;
        if (cropper != null) {
            cropper.cancel();
        }
    }

    @Override
    public void finish() {
        File outFile = new File(outputPath);
        Pair<Integer, Integer> displaySize = CropActivity.access$getPickerItem(cropActivity).getDisplaySize();
        int displayW = displaySize.component1().intValue();
        int displayH = displaySize.component2().intValue();
        // offset of the crop center from the frame center, in half crop sizes
        float offsetX = (float) ((displayW - CropActivity.access$getCropRect(cropActivity).width()) / 2
                - CropActivity.access$getCropRect(cropActivity).left)
                / (CropActivity.access$getCropRect(cropActivity).width() / 2);
        // E.g. for width, with a 1920-wide display and a 960-wide rect: left 0 gives (480 - 0) /
        // 480 = 1.0, left 480 gives 0 and left 960 gives -1.0; both halvings are integer
        // divisions, and height uses the same formula.
        float offsetY = (float) ((displayH - CropActivity.access$getCropRect(cropActivity).height()) / 2
                - CropActivity.access$getCropRect(cropActivity).top)
                / (CropActivity.access$getCropRect(cropActivity).height() / 2);
        CropParams cropParams = new CropParams(1.0F, 0.0F, offsetX, offsetY,
                CropActivity.access$getCropRect(cropActivity).width(),
                CropActivity.access$getCropRect(cropActivity).height());
        // Output size equals the rect size, which updateCropRect already made even.
        Size size = new Size(CropActivity.access$getCropRect(cropActivity).width(),
                CropActivity.access$getCropRect(cropActivity).height());
        Mp4Composer composer = new Mp4Composer(uri, outputPath);
        composer.setQuality(quality);
        composer.setOutputSize(size);
        composer.setCropParams(cropParams);
        composer.setListener(new CropTaskListener(this, outFile));
        // Stored before start so a cancel during the run reaches this composer.
        cropper = composer;
        composer.start();
    }
}
