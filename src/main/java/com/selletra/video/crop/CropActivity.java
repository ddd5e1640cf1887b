/*
 * Runs the crop screen: it plays the picked video under a crop overlay, turns the overlay's
 * rectangle into an even-sized pixel rectangle and, on confirmation, starts a background crop job.
 * The overlay is sized after the video layout is measured, either right away or on its first
 * layout change. Each change of the crop rectangle updates the shared rect and the "W * H" label.
 * Pressing done takes the final rectangle, estimates a bit rate for it, asks for an output name,
 * then queues the native crop, whose listener falls back to the ffmpeg crop on failure. The single
 * Rect is mutable state shared by the callbacks and the queued jobs, which read it when they run.
 */
package com.selletra.video.crop;

import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.TextureView;
import android.view.View;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.view.ViewCompat;

import com.selletra.video.ViewIds;
import com.selletra.video.base.SingleMediaActivity;
import com.selletra.video.convert.ConvertJob;
import com.selletra.video.convert.ConvertService;
import com.selletra.video.extension.ExtensionKt;
import com.selletra.video.ffmpeg.FfmpegUtil;
import com.selletra.video.mydocuments.StorageDirs;
import com.selletra.video.picker.MediaEntity;
import com.selletra.video.picker.MediaEntityKt;
import com.selletra.video.widget.NoProgressPlayer;
import com.selletra.videoking.R;
import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.library.util.AndroidUtilsKt;

import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.Pair;
import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.Lambda;

import java.util.HashMap;

public final class CropActivity extends SingleMediaActivity {
    /**
     * Created on first lookup; maps view ids to found views for findCachedViewById.
     */
    private HashMap<Integer, View> viewCache;
    /**
     * One Rect made on first use by RectFactory and then changed in place, never replaced.
     */
    private final Lazy<Rect> cropRectLazy = LazyKt.lazy(RectFactory.INSTANCE);

    /**
     * Static forwarders that let the nested callbacks, CropTask and CropTaskListener call this
     * activity's private members.
     */
    public static final void access$updateCropRect(CropActivity activity, RectF rectF) {
        activity.updateCropRect(rectF);
    }

    public static final Rect access$getCropRect(CropActivity activity) {
        return activity.getCropRect();
    }

    public static final MediaEntity access$getPickerItem(CropActivity activity) {
        return activity.getMediaEntity();
    }

    public static final void access$chooseOutputName(CropActivity activity, long duration, int quality,
            String inputPath) {
        activity.chooseOutputName(duration, quality, inputPath);
    }

    public static final void access$startFfmpegCrop(CropActivity activity, String inputPath, String outputPath,
            long duration, int quality) {
        activity.startFfmpegCrop(inputPath, outputPath, duration, quality);
    }

    public static final void access$startNativeCrop(CropActivity activity, String inputPath, Uri uri,
            String outputPath, long duration, int quality) {
        activity.startNativeCrop(inputPath, uri, outputPath, duration, quality);
    }

    private final void updateCropRect(RectF rectF) {
        // The fit tests below use the media entity's width and height; a rect reaching them is
        // rounded down instead of up.
        int origWidth = getMediaEntity().getWidth();
        int origHeight = getMediaEntity().getHeight();
        // the encoder needs even dimensions
        // The part left of the source (a negative left) is not kept.
        int cropW = (int) (rectF.width() + Math.min(0F, rectF.left));
        // An odd width is rounded down when its right edge already reaches the source width,
        // otherwise up; e.g. 333 becomes 334, but 159 from left 1 on a 160-wide source becomes 158.
        if (cropW % 2 != 0) {
            // Uses the clamped left, so a rect starting left of the source is measured from 0.
            if (Math.max(0, (int) rectF.left) + cropW >= origWidth) {
                cropW--;
            } else {
                cropW++;
            }
        }
        // Height follows the same rule as width, e.g. 99 at top 0 on a 200-high source becomes
        // 100.
        int cropH = (int) (rectF.height() + Math.min(0F, rectF.top));
        if (cropH % 2 != 0) {
            if (Math.max(0, (int) rectF.top) + cropH >= origHeight) {
                cropH--;
            } else {
                cropH++;
            }
        }
        // A negative left or top is clamped to 0; the size above was shrunk by the same amount.
        int cropX = Math.max(0, (int) rectF.left);
        int cropY = Math.max(0, (int) rectF.top);
        // Rect takes left, top, right, bottom, so right and bottom are offset plus size.
        getCropRect().set(cropX, cropY, cropW + cropX, cropH + cropY);
    }

    private final Rect getCropRect() {
        return cropRectLazy.getValue();
    }

    /**
     * Shows the rename dialog with the media's simple name, the duration and the estimated
     * quality; the crop starts only from the dialog's callback.
     */
    private final void chooseOutputName(long duration, int quality, String inputPath) {
        // Local callback class handed to RenameDialog; invoke unboxes the quality and forwards to
        // onNameChosen.
        final class OutputNameCallback extends Lambda<Unit> implements Function2<String, Integer, Unit> {
            OutputNameCallback() {
                super(2);
            }

            /**
             * The output file comes from the chosen name in the crop output folder.
             */
            public final void onNameChosen(String finalName, int finalQuality) {
                String output = StorageDirs.instance.createCropFile(finalName, "mp4")
                        .getAbsolutePath();
                CropActivity activity = CropActivity.this;
                // The input path is passed along so a failed native crop can retry with ffmpeg on
                // the same file.
                Uri uri = CropActivity.access$getPickerItem(activity).getUri();
                // Uses the quality handed back by the dialog, not the estimate it was opened with.
                CropActivity.access$startNativeCrop(activity, inputPath, uri, output, duration, finalQuality);
            }

            @Override
            public Unit invoke(String name, Integer chosenQuality) {
                // Unboxes the quality; a null Integer here would throw.
                onNameChosen(name, chosenQuality.intValue());
                return Unit.INSTANCE;
            }
        }
        new RenameDialog(this, getMediaEntity().getSimpleName(), duration, quality, new OutputNameCallback())
                .showDialog();
    }

    private final void startFfmpegCrop(String inputPath, String outputPath, long duration, int quality) {
        // The job's finish runs the crop with whatever the shared crop rect holds when finish is
        // called.
        ConvertService.Companion.start(new ConvertJob() {
            @Override
            public void cancel() {
                // Cancelling stops ffmpeg work through the shared FfmpegUtil object.
                FfmpegUtil.INSTANCE.cancel();
            }

            @Override
            public void finish() {
                // ffmpeg gets the file path and the current rect, while the native job works from
                // the content uri.
                FfmpegUtil.INSTANCE.crop(inputPath, outputPath, duration, quality,
                        CropActivity.access$getCropRect(CropActivity.this));
            }
        });
    }

    private final void startNativeCrop(String inputPath, Uri uri, String outputPath, long duration, int quality) {
        // Queues a CropTask, which reads the crop rect only when its finish runs.
        ConvertService.Companion.start(new CropTask(this, outputPath, uri, quality, inputPath, duration));
    }

    public View findCachedViewById(int id) {
        if (viewCache == null) {
            viewCache = new HashMap<>();
        }
        View view = viewCache.get(id);
        // A null lookup is stored too, but since null counts as a miss the view is searched again
        // on the next call.
        if (view == null) {
            view = findViewById(id);
            viewCache.put(id, view);
        }
        return view;
    }

    /* 界面 */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_crop);
        // Display size of the media as a width and height pair; its ratio shapes the container and
        // its width sets the crop scale.
        Pair<Integer, Integer> displaySize = getMediaEntity().getDisplaySize();
        int displayW = displaySize.component1().intValue();
        int displayH = displaySize.component2().intValue();
        TextureView videoView = (TextureView) findCachedViewById(ViewIds.video_view);
        int thumbnailId = ViewIds.thumbnail;
        ImageView thumbnail = (ImageView) findCachedViewById(thumbnailId);
        int switcherId = ViewIds.switcher;
        CheckBox switcher = (CheckBox) findCachedViewById(switcherId);
        // The player gets the texture, thumbnail and switcher views, and as a lifecycle observer
        // it follows the activity's lifecycle events.
        NoProgressPlayer player = new NoProgressPlayer(videoView, thumbnail, switcher);
        getLifecycle().addObserver(player);
        player.play(getMediaEntity(), null);
        // Glide shows a thumbnail of the video at half its target size with a cross-fade.
        RequestBuilder<Drawable> request = Glide.with(this).load(getMediaEntity().getUri());
        request.transition(new DrawableTransitionOptions().crossFade());
        request.sizeMultiplier(0.5F).into((ImageView) findCachedViewById(thumbnailId));
        View videoLayout = findCachedViewById(ViewIds.video_layout);
        // View sizes are only valid after layout; if none is pending they are read now, otherwise
        // the same setup runs on the first layout change.
        if (ViewCompat.isLaidOut(videoLayout) && !videoLayout.isLayoutRequested()) {
            int width = videoLayout.getWidth();
            int height = videoLayout.getHeight();
            FrameLayout container = (FrameLayout) findCachedViewById(ViewIds.video_container);
            float displayWidth = displayW;
            // Fits the container to the display aspect inside the layout's bounds and returns the
            // fitted size; on null the crop view gets no size.
            Pair<Integer, Integer> fitSize = ExtensionKt.fitViewToAspect(container, 1.0F * displayWidth / displayH,
                    width, height);
            if (fitSize != null) {
                // The crop view gets the fitted size and a scale of display pixels per view pixel,
                // e.g. a 1920-wide video fitted to 960 gives 2.0.
                int fitW = fitSize.component1().intValue();
                int fitH = fitSize.component2().intValue();
                final class CropRectCallback extends Lambda<Unit> implements Function1<RectF, Unit> {
                    CropRectCallback() {
                        super(1);
                    }

                    /**
                     * Each overlay change recomputes the pixel rect and shows its size, e.g. "640
                     * * 360".
                     */
                    public final void onCropRectChanged(RectF cropRectF) {
                        CropActivity.access$updateCropRect(CropActivity.this, cropRectF);
                        TextView outputSize = (TextView) CropActivity.this.findCachedViewById(ViewIds.output_size);
                        // Reads the shared rect right after updating it, so the label shows the
                        // even-rounded size, not the overlay's raw size.
                        String text = String.format("%d * %d",
                                CropActivity.access$getCropRect(CropActivity.this).width(),
                                CropActivity.access$getCropRect(CropActivity.this).height());
                        outputSize.setText(text);
                    }

                    @Override
                    public Unit invoke(RectF rectF) {
                        onCropRectChanged(rectF);
                        return Unit.INSTANCE;
                    }
                }
                ((CropView) findCachedViewById(ViewIds.crop_view))
                        .setImageSize(fitW, fitH, displayWidth / fitW, new CropRectCallback());
            }
        } else {
            videoLayout.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
                @Override
                public void onLayoutChange(View view, int left, int top, int right, int bottom, int oldLeft,
                        int oldTop, int oldRight, int oldBottom) {
                    // Removed first so this setup runs once, not on every later layout.
                    view.removeOnLayoutChangeListener(this);
                    int w = view.getWidth();
                    int h = view.getHeight();
                    FrameLayout container = (FrameLayout) CropActivity.this.findCachedViewById(ViewIds.video_container);
                    Pair<Integer, Integer> fitSize = ExtensionKt.fitViewToAspect(container,
                            displayW * 1.0F / displayH, w, h);
                    if (fitSize != null) {
                        int fitW = fitSize.component1().intValue();
                        int fitH = fitSize.component2().intValue();
                        // Same callback as in the already-laid-out branch.
                        final class LayoutCropRectCallback extends Lambda<Unit> implements Function1<RectF, Unit> {
                            LayoutCropRectCallback() {
                                super(1);
                            }

                            public final void onCropRectChanged(RectF cropRectF) {
                                CropActivity.access$updateCropRect(CropActivity.this, cropRectF);
                                TextView outputSize =
                                        (TextView) CropActivity.this.findCachedViewById(ViewIds.output_size);
                                String text = String.format("%d * %d",
                                        CropActivity.access$getCropRect(CropActivity.this).width(),
                                        CropActivity.access$getCropRect(CropActivity.this).height());
                                outputSize.setText(text);
                            }

                            @Override
                            public Unit invoke(RectF rectF) {
                                onCropRectChanged(rectF);
                                return Unit.INSTANCE;
                            }
                        }
                        ((CropView) CropActivity.this.findCachedViewById(ViewIds.crop_view))
                                .setImageSize(fitW, fitH, (float) displayW / fitW, new LayoutCropRectCallback());
                    }
                }
            });
        }
        TextView outputSize = (TextView) findCachedViewById(ViewIds.output_size);
        // Rounded background with a radius of 4 behind the size label.
        outputSize.setBackground(ExtensionKt.createRoundedDrawable(0x33000000, 4.0F));
        ((AspectRatioListView) findCachedViewById(ViewIds.aspect_list))
                .setAspectRatios(0, AspectRatio.Companion.getAllRatios(),
                        new AspectRatioListView.OnAspectRatioSelectedListener() {
            // Hands the chosen ratio to the crop view.
            @Override
            public void onAspectRatioSelected(AspectRatio aspectRatio) {
                ((CropView) CropActivity.this.findCachedViewById(ViewIds.crop_view)).setAspectRatio(aspectRatio);
            }
        });
        CheckBox switcherBox = (CheckBox) findCachedViewById(switcherId);
        // The switcher's icon sits in a one-layer LayerDrawable fixed at 28 dp and centred, so it
        // keeps that size whatever the checkbox's size.
        Drawable[] layers = {ContextCompat.getDrawable(this, R.drawable.ic_switcher)};
        LayerDrawable background = new LayerDrawable(layers);
        int iconSize = AndroidUtilsKt.dipToPxRounded(28);
        background.setLayerSize(0, iconSize, iconSize);
        background.setLayerGravity(0, Gravity.CENTER);
        switcherBox.setBackground(background);
        ((ImageView) findCachedViewById(ViewIds.done)).setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                CheckBox box = (CheckBox) CropActivity.this.findCachedViewById(ViewIds.switcher);
                box.setChecked(false);
                CropActivity activity = CropActivity.this;
                // The rect must be refreshed from the crop view before the bit-rate estimate,
                // which reads its width and height.
                CropActivity.access$updateCropRect(activity,
                        ((CropView) activity.findCachedViewById(ViewIds.crop_view)).getCropOriginalRect());
                int quality = MediaEntityKt.estimateBitRateForSizeDefault(
                        CropActivity.access$getPickerItem(CropActivity.this),
                        CropActivity.access$getCropRect(CropActivity.this).width(),
                        CropActivity.access$getCropRect(CropActivity.this).height(), 0, 4, null);
                // Path, duration and quality travel through the rename dialog to the crop job.
                String inputPath = CropActivity.access$getPickerItem(CropActivity.this).getPath();
                long duration = CropActivity.access$getPickerItem(CropActivity.this).getDuration();
                CropActivity.access$chooseOutputName(CropActivity.this, duration, quality, inputPath);
            }
        });
    }
}
