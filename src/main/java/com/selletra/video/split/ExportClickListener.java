/*
 * Handles the confirm tap on the split screen. It pauses playback and checks whether the
 * keep-audio option is selected. Audio extraction from media without an audio track is refused
 * with a failure toast. Otherwise it opens FileNameDialog, whose result goes to ExportCallback.
 */
package com.selletra.video.split;

import android.view.View;
import android.widget.RadioGroup;

import com.selletra.video.ViewIds;
import com.selletra.video.result.FileNameDialog;
import com.selletra.video.widget.SimpleVideoPlayer;
import com.selletra.videoking.R;
import com.library.util.AndroidUtilsKt;

final class ExportClickListener implements View.OnClickListener {
    final SplitAudioActivity splitActivity;

    ExportClickListener(SplitAudioActivity activity) {
        splitActivity = activity;
    }

    @Override
    public final void onClick(View view) {
        ((SimpleVideoPlayer) splitActivity.findCachedView(ViewIds.video_player)).setPlaying(false);
        RadioGroup splitContainer = (RadioGroup) splitActivity.findCachedView(ViewIds.split_container);
        // Any checked button other than keep_audio, or none at all, counts as a video export.
        boolean audioOnly = splitContainer.getCheckedRadioButtonId() == R.id.keep_audio;
        // Only the audio case is checked; a video export goes ahead whether or not the media has
        // audio.
        if (audioOnly && !SplitAudioActivity.pickerOf(splitActivity).hasAudioTrack()) {
            AndroidUtilsKt.showOperationFailureToast();
            return;
        }
        // The dialog gets a duration of 0 for audio output and the media's full duration for video
        // output.
        FileNameDialog dialog = new FileNameDialog(splitActivity, SplitAudioActivity.pickerOf(splitActivity),
                SplitAudioActivity.pickerOf(splitActivity).getSimpleName(),
                audioOnly ? 0L : SplitAudioActivity.pickerOf(splitActivity).getDuration(),
                new ExportCallback(this, audioOnly));
        dialog.showDialog(true);
    }
}
