/*
 * Turns the choices made in FileNameDialog into a conversion. saveOutput creates the output file
 * in the split audio or split video folder and reads the source path and duration from the
 * activity's media entity. It then hands everything to SplitAudioActivity.startConvert. The
 * audioOnly flag, set by ExportClickListener from the checked radio button, decides which branch
 * runs.
 */
package com.selletra.video.split;

import android.util.Size;

import com.selletra.video.mydocuments.StorageDirs;
import com.selletra.video.picker.MediaEntityKt;

import kotlin.Unit;
import kotlin.jvm.functions.Function3;
import kotlin.jvm.internal.Lambda;

/**
 * Receives the name, size and bitrate from FileNameDialog and starts the matching conversion.
 */
final class ExportCallback extends Lambda<Unit> implements Function3<String, Size, Integer, Unit> {
    final ExportClickListener clickListener;
    final boolean audioOnly;

    ExportCallback(ExportClickListener listener, boolean audioOnly) {
        // Passes arity 3 to Kotlin's Lambda base, matching the three parameters of Function3.
        super(3);
        clickListener = listener;
        this.audioOnly = audioOnly;
    }

    public final void saveOutput(String finalName, Size size, int bitrate) {
        String output;
        SplitAudioActivity activity;
        String input;
        long duration;
        Size outputSize;
        boolean audio;
        if (audioOnly) {
            // Audio output is mp3 and carries neither size nor bitrate, so the dialog's values
            // are replaced.
            output = StorageDirs.instance.createSplitAudioFile(finalName, "mp3").getAbsolutePath();
            activity = clickListener.splitActivity;
            input = SplitAudioActivity.pickerOf(activity).getPath();
            duration = SplitAudioActivity.pickerOf(clickListener.splitActivity).getDuration();
            outputSize = null;
            bitrate = 0;
            audio = true;
        } else {
            // The video file name comes from resolutionName, built from the media, the typed name
            // and the chosen size, and is created with an mp4 extension.
            output = StorageDirs.instance.createSplitVideoFile(MediaEntityKt.resolutionName(
                    SplitAudioActivity.pickerOf(clickListener.splitActivity), finalName, size), "mp4").getAbsolutePath();
            activity = clickListener.splitActivity;
            input = SplitAudioActivity.pickerOf(activity).getPath();
            duration = SplitAudioActivity.pickerOf(clickListener.splitActivity).getDuration();
            audio = false;
            // The chosen size and bitrate pass through unchanged and reach SplitAudioJob for the
            // video conversion.
            outputSize = size;
        }
        SplitAudioActivity.startConvert(activity, input, output, duration, outputSize, bitrate, audio);
    }

    @Override
    public Unit invoke(String finalName, Size size, Integer bitrate) {
        // Unboxes the bitrate, so a null Integer from the dialog would throw NullPointerException
        // here.
        saveOutput(finalName, size, bitrate.intValue());
        return Unit.INSTANCE;
    }
}
