/*
 * Lets the user play one media item and export either its audio as mp3 or its video as mp4 through
 * a background conversion. onCreate binds the player, hooks the confirm button to
 * ExportClickListener, tints the radio buttons in split_container, and shows a banner ad.
 * ExportClickListener and ExportCallback reach back into the activity through the static pickerOf
 * and startConvert bridges. startConvert ends in ConvertService with a SplitAudioJob.
 */
package com.selletra.video.split;

import android.graphics.Color;
import android.os.Bundle;
import android.util.Size;
import android.view.View;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import androidx.core.view.ViewGroupKt;

import com.selletra.video.ViewIds;
import com.selletra.video.ads.EditorBannerAdController;
import com.selletra.video.base.SingleMediaActivity;
import com.selletra.video.convert.ConvertService;
import com.selletra.video.extension.ExtensionKt;
import com.selletra.video.picker.MediaEntity;
import com.selletra.video.widget.AdContainer;
import com.selletra.video.widget.SimpleVideoPlayer;
import com.selletra.videoking.R;
import com.library.util.AndroidUtilsKt;

import java.util.HashMap;
import java.util.Iterator;

public final class SplitAudioActivity extends SingleMediaActivity {
    private HashMap<Integer, View> viewCache;

    public static final MediaEntity pickerOf(SplitAudioActivity activity) {
        return activity.getMediaEntity();
    }

    public static final void startConvert(SplitAudioActivity activity, String inputPath, String outputPath, long duration, Size size, int bitrate, boolean audioOnly) {
        activity.convert(inputPath, outputPath, duration, size, bitrate, audioOnly);
    }

    private final void convert(String inputPath, String outputPath, long duration, Size size, int bitrate, boolean audioOnly) {
        // The conversion runs through ConvertService; SplitAudioJob carries every parameter it
        // needs.
        ConvertService.Companion.start(new SplitAudioJob(audioOnly, inputPath, outputPath, duration, size, bitrate));
    }

    // Looks a view up once by id and caches it.
    public View findCachedView(int id) {
        if (viewCache == null) {
            viewCache = new HashMap<>();
        }
        View view = viewCache.get(id);
        if (view == null) {
            view = findViewById(id);
            viewCache.put(id, view);
        }
        return view;
    }

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.activity_split_audio);
        // Sized to the status bar height so the layout below starts under the system bar.
        View statusBar = findCachedView(ViewIds.status_bar);
        statusBar.getLayoutParams().height = AndroidUtilsKt.getStatusBarHeight();
        ((SimpleVideoPlayer) findCachedView(ViewIds.video_player)).bindMedia(getMediaEntity());
        ((ImageView) findCachedView(ViewIds.confirm)).setOnClickListener(new ExportClickListener(this));
        RadioGroup splitContainer = (RadioGroup) findCachedView(ViewIds.split_container);
        // Walks every child of the group; children that are not RadioButtons become null and are
        // skipped.
        for (Iterator<View> iterator = ViewGroupKt.getChildren(splitContainer).iterator(); iterator.hasNext();) {
            View child = iterator.next();
            if (!(child instanceof RadioButton)) {
                child = null;
            }
            RadioButton button = (RadioButton) child;
            if (button != null) {
                // Accent color when checked, white otherwise; the 0 state is the catch-all
                // and must stay last.
                button.setButtonTintList(ExtensionKt.createColorStateList(new int[]{getColor(R.color.colorAccent), Color.WHITE},
                        new int[]{android.R.attr.state_checked, 0}));
            }
        }
        // The banner is shown last, after the player and controls are set up.
        EditorBannerAdController adController = EditorBannerAdController.INSTANCE;
        AdContainer container = (AdContainer) findCachedView(ViewIds.ad_container);
        adController.showBanner(container);
    }
}
