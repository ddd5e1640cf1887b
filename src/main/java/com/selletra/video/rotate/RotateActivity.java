/*
 * Screen that previews a rotation or flip of a single video and then queues the real conversion.
 * Each radio button in rotate_container carries a numeric tag, and every change of the checked
 * button re-applies the matching transform to the player preview. The confirm button pauses
 * playback and reads the same tag. It then asks for a file name, size and bitrate through
 * FileNameDialog, and its callback hands a RotateJob to ConvertService. All views are reached
 * through findCachedView, which memoizes findViewById results in viewCache, and a banner ad is
 * shown once setup ends.
 */
package com.selletra.video.rotate;

import android.graphics.Color;
import android.os.Bundle;
import android.util.Size;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import androidx.core.view.ViewGroupKt;

import com.selletra.video.ViewIds;
import com.selletra.video.ads.ResultBannerAdController;
import com.selletra.video.base.SingleMediaActivity;
import com.selletra.video.convert.ConvertService;
import com.selletra.video.extension.ExtensionKt;
import com.selletra.video.picker.MediaEntity;
import com.selletra.video.picker.MediaEntityKt;
import com.selletra.video.result.FileNameDialog;
import com.selletra.video.widget.AdContainer;
import com.selletra.video.widget.SimpleVideoPlayer;
import com.selletra.videoking.R;
import com.library.util.AndroidUtilsKt;

import kotlin.Unit;
import kotlin.jvm.functions.Function3;
import kotlin.text.StringsKt;

import java.util.HashMap;
import java.util.Iterator;

public final class RotateActivity extends SingleMediaActivity {
    /**
     * Created lazily by findCachedView and keyed by view id; a null lookup is stored but retried
     * on the next call, because get then returns null again.
     */
    private HashMap<Integer, View> viewCache;

    // The checked radio button's tag holds the rotation option; -1 when none can be read
    private final int getSelectedRotation() {
        RadioGroup rotateContainer = (RadioGroup) findCachedView(ViewIds.rotate_container);
        // When nothing is checked, getCheckedRadioButtonId returns -1; findViewById with that id
        // finds no view, so rotateRadio is null and the method returns -1.
        RadioButton rotateRadio = (RadioButton) findViewById(rotateContainer.getCheckedRadioButtonId());
        Object tag;
        Integer rotation;
        if (rotateRadio != null) {
            tag = rotateRadio.getTag();
        } else {
            tag = null;
        }
        if (tag != null) {
            String tagStr = tag.toString();
            // A tag such as "2" parses to 2, while a non-numeric tag makes toIntOrNull return
            // null, which falls through to -1.
            if (tagStr != null && (rotation = StringsKt.toIntOrNull(tagStr)) != null) {
                return rotation;
            }
        }
        return -1;
    }

    /**
     * Only packages the arguments into a RotateJob, whose constructor takes outputName before
     * inputPath, and hands it to ConvertService, which runs it later.
     */
    private final void startConversion(final String inputPath, final String outputName, final long duration, final int rotation, final Size size, final int bitrate) {
        ConvertService.Companion.start(new RotateJob(outputName, inputPath, duration, rotation, size, bitrate));
    }

    // Options 0 and 3 flip the preview, 1 and 2 rotate it by 90 degrees either way
    private final void previewRotation() {
        int rotation = getSelectedRotation();
        SimpleVideoPlayer player;
        // Any other value, including -1 when nothing is checked, leaves the preview unchanged.
        switch (rotation) {
            case 0:
                player = (SimpleVideoPlayer) this.findCachedView(ViewIds.video_player);
                player.flipVerticalViews();
                break;
            case 1:
                player = (SimpleVideoPlayer) this.findCachedView(ViewIds.video_player);
                player.rotateViews(90.0F);
                break;
            case 2:
                player = (SimpleVideoPlayer) this.findCachedView(ViewIds.video_player);
                player.rotateViews(-90.0F);
                break;
            case 3:
                player = (SimpleVideoPlayer) this.findCachedView(ViewIds.video_player);
                player.flipHorizontalViews();
        }
    }

    public View findCachedView(int id) {
        if (this.viewCache == null) {
            this.viewCache = new HashMap<>();
        }

        View view = this.viewCache.get(id);
        // Only a missing entry calls findViewById; later calls for the same id return the stored
        // view.
        if (view == null) {
            view = this.findViewById(id);
            this.viewCache.put(id, view);
        }

        return view;
    }

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_rotate);
        // The height is changed on the existing params in onCreate, before the first layout pass,
        // so the status bar placeholder is laid out at the system status bar height.
        View statusBar = this.findCachedView(ViewIds.status_bar);
        ViewGroup.LayoutParams params = statusBar.getLayoutParams();
        params.height = AndroidUtilsKt.getStatusBarHeight();
        ((SimpleVideoPlayer) this.findCachedView(ViewIds.video_player)).bindMedia(this.getMediaEntity());
        ImageView confirmButton = (ImageView) this.findCachedView(ViewIds.confirm);
        confirmButton.setOnClickListener(new View.OnClickListener() {
            public final void onClick(View view) {
                ((SimpleVideoPlayer) RotateActivity.this.findCachedView(ViewIds.video_player)).setPlaying(false);
                // Read when confirm is pressed and captured as final, so the rename callback,
                // which runs after the dialog closes, uses the choice made at that moment even if
                // the selection changes meanwhile.
                final int rotation = RotateActivity.this.getSelectedRotation();
                // -1 means no button is checked or its tag is not a number; in that case confirm
                // only pauses playback.
                if (rotation >= 0) {
                    // The title, duration and scale are the dialog's defaults, spelled out
                    MediaEntity media = RotateActivity.this.getMediaEntity();
                    // invoke adapts the dialog's three-argument callback to onRename, unboxing the
                    // chosen bitrate.
                    FileNameDialog dialog = new FileNameDialog(RotateActivity.this, media, media.getSimpleName(), media.getDuration(), 1.0F, new Function3<String, Size, Integer, Unit>() {
                        public Unit invoke(String name, Size size, Integer bitrate) {
                            this.onRename(name, size, bitrate.intValue());
                            return Unit.INSTANCE;
                        }

                        public final void onRename(String finalName, Size size, int bitrate) {
                            // resolutionName builds the output name from the media, the chosen
                            // name and the chosen size, and the input path and duration come from
                            // the same media the dialog was built on.
                            startConversion(RotateActivity.this.getMediaEntity().getPath(), MediaEntityKt.resolutionName(RotateActivity.this.getMediaEntity(), finalName, size), RotateActivity.this.getMediaEntity().getDuration(), rotation, size, bitrate);
                        }
                    });
                    // The banner is preloaded, as the dialog does by default.
                    dialog.showDialog(true);
                }
            }
        });
        RadioGroup rotateContainer = (RadioGroup) this.findCachedView(ViewIds.rotate_container);
        // Walks every child of the group; children that are not RadioButtons are set to null and
        // skipped, so only real options get the tint.
        Iterator<View> iterator = ViewGroupKt.getChildren(rotateContainer).iterator();

        while (iterator.hasNext()) {
            View child = iterator.next();
            if (!(child instanceof RadioButton)) {
                child = null;
            }
            RadioButton radioButton = (RadioButton) child;
            if (radioButton != null) {
                // The accent color applies in the checked state and white
                // otherwise; the state with 0 matches anything, so it must come last.
                radioButton.setButtonTintList(ExtensionKt.createColorStateList(new int[]{this.getColor(R.color.colorAccent), Color.WHITE}, new int[]{android.R.attr.state_checked, 0}));
            }
        }

        ((RadioGroup) this.findCachedView(ViewIds.rotate_container)).setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            public final void onCheckedChanged(RadioGroup group, int checkedId) {
                // Fires on every check change, including programmatic ones, and previews whatever
                // option is now selected.
                previewRotation();
            }
        });
        AdContainer adContainer = (AdContainer) this.findCachedView(ViewIds.ad_container);
        // The banner is placed into ad_container only after the rest of the screen is wired.
        ResultBannerAdController.INSTANCE.showBanner(adContainer);
    }
}
