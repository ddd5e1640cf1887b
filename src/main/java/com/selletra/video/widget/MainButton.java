/*
 * Compound button that inflates its own layout, fills its icon and title from XML attributes, and
 * opens a screen chosen by its own view id when clicked. Child views are looked up through a small
 * cache keyed by id. A click first finds the hosting FragmentActivity. It then starts a screen
 * directly, opens a multi- or single-file picker with a specific destination, or routes a target
 * class through the single picker. Last, it logs an analytics event built from the view's tag.
 */
package com.selletra.video.widget;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.selletra.video.Styleables;
import com.selletra.video.ViewIds;
import com.selletra.video.analytics.AnalyticsKt;
import com.selletra.video.background.BackgroundActivity;
import com.selletra.video.crop.CropActivity;
import com.selletra.video.cutter.CutterActivity;
import com.selletra.video.gif.GifActivity;
import com.selletra.video.merger.MergerActivity;
import com.selletra.video.mosaic.NoWatermarkActivity;
import com.selletra.video.mydocuments.MyDocumentsActivity;
import com.selletra.video.picker.MultiPickerActivity;
import com.selletra.video.picker.SinglePickerActivity;
import com.selletra.video.reverse.ReverseActivity;
import com.selletra.video.rotate.RotateActivity;
import com.selletra.video.snapshot.SnapshotActivity;
import com.selletra.video.speed.AdjustSpeedActivity;
import com.selletra.video.split.SplitAudioActivity;
import com.selletra.video.split.SplitVideoActivity;
import com.selletra.video.sticker.WatermarkActivity;
import com.selletra.videoking.R;
import com.library.util.ActivityExtKt;
import com.library.util.AndroidUtilsKt;

import java.util.HashMap;

import kotlin.Unit;
import com.library.common.base.AppHolder;

public final class MainButton extends LinearLayout implements View.OnClickListener {
    /**
     * Created on the first lookup in findCachedViewById and filled on demand.
     */
    private HashMap<Integer, View> viewCache;

    public MainButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Attribute indices follow Styleables.mainButtonAttrs: 0 icon tint, 1 title, 2 icon, 3 icon
        // rotation.
        TypedArray array = context.obtainStyledAttributes(attrs, Styleables.mainButtonAttrs);
        String title = array.getString(1);
        Drawable icon = array.getDrawable(2);
        ColorStateList iconTint = array.getColorStateList(0);
        float rotation = array.getFloat(3, 0.0F);
        array.recycle();
        // Inflating with this view as root attaches the layout's children to it, so the lookups
        // below can find them.
        View.inflate(context, R.layout.layout_main_button, this);
        ((ImageView) findCachedViewById(ViewIds.icon)).setImageDrawable(icon);
        ((ImageView) findCachedViewById(ViewIds.icon)).setImageTintList(iconTint);
        ((ImageView) findCachedViewById(ViewIds.icon)).setRotation(rotation);
        ((TextView) findCachedViewById(ViewIds.title)).setText(title);
        // The view listens to its own clicks, and onClick branches on getId(), so each button's
        // XML id decides what it opens.
        setOnClickListener(this);
        // the cut button takes its title from the cutter screen
        if (getId() == R.id.video_cut) {
            ((TextView) findCachedViewById(ViewIds.title)).setText(CutterActivity.Companion.getTitle());
        }
    }

    /**
     * Returns the child with the given id, reading the cache first; a missing id stores null,
     * which reads back as a miss, so that id is searched again on every call.
     */
    public View findCachedViewById(int id) {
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
    public void onClick(View v) {
        // Without a FragmentActivity host, the click does nothing, and no analytics event is
        // logged either.
        FragmentActivity ac = AndroidUtilsKt.findFragmentActivity(this);
        if (ac != null) {
            Class<?> target;
            switch (getId()) {
                case R.id.snapshot:
                    target = SnapshotActivity.class;
                    break;
                case R.id.video_cut:
                    target = CutterActivity.class;
                    break;
                case R.id.video_gif:
                    target = GifActivity.class;
                    break;
                case R.id.output:
                    // The output button starts the documents screen directly rather than through a
                    // picker, and errors from startActivity go to AppHolder.handleError; ac is
                    // always an Activity here, so the NEW_TASK flag is never added.
                    ActivityExtKt.runAction(ac, false, () -> {
                        Context context = ac;
                        Intent intent = new Intent(context, MyDocumentsActivity.class);
                        try {
                            if (!(context instanceof Activity)) {
                                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            }
                            context.startActivity(intent, null);
                        } catch (Exception e) {
                            AppHolder.handleError();
                        }
                        return Unit.INSTANCE;
                    });
                    // target stays null for branches that launch on their own, so the generic
                    // picker launch below is skipped.
                    target = null;
                    break;
                case R.id.video_merge:
                    // Merging opens the multi-file picker with the arguments 2 and 4 and
                    // MergerActivity as the destination.
                    MultiPickerActivity.launcher.launch(ac, 2, 4, MergerActivity.class);
                    target = null;
                    break;
                case R.id.video_reverse:
                    target = ReverseActivity.class;
                    break;
                case R.id.video_rotate:
                    target = RotateActivity.class;
                    break;
                case R.id.adjust_speed:
                    target = AdjustSpeedActivity.class;
                    break;
                case R.id.water_mark:
                    target = WatermarkActivity.class;
                    break;
                case R.id.split_video:
                    // Splitting video uses the single picker with a 2000L argument, where the
                    // generic targets use 0L.
                    SinglePickerActivity.launcher.launch(ac, SplitVideoActivity.class, 2000L);
                    target = null;
                    break;
                case R.id.split_audio:
                    target = SplitAudioActivity.class;
                    break;
                case R.id.video_crop:
                    target = CropActivity.class;
                    break;
                case R.id.background:
                    target = BackgroundActivity.class;
                    break;
                case R.id.no_watermark:
                    target = NoWatermarkActivity.class;
                    break;
                // Unknown ids open nothing but still log the click below.
                default:
                    target = null;
                    break;
            }
            if (target != null) {
                // Each remaining target is reached through the single picker with a 0L argument.
                SinglePickerActivity.launcher.launch(ac, target, 0L);
            }
            // Logged for every click that has a host, whatever the id; the event name ends with
            // the view's tag, which reads as "null" when no tag is set.
            AnalyticsKt.logEventDefault("Click_Main_" + getTag());
        }
    }
}
