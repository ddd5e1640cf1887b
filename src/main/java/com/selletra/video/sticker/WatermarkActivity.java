/*
 * Screen for placing text and image stickers over a playing video and exporting the video with
 * them burned in. Views come from findViewCompat's cache, and a lazily built PanelSwitchHelper
 * drives the keyboard and panels. Its callbacks swap the operation bar for the text action row and
 * back, and closing everything ends text editing in showOperationPanel. The text sticker being
 * edited is held in textSticker and mirrored into the text panel. Export snapshots the
 * StickerView, scales it to the video's display size and queues an Mp4Composer job with
 * ConvertService, retrying through ffmpeg when the composer fails.
 */
package com.selletra.video.sticker;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Size;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.TextureView;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.activity.OnBackPressedCallback;
import androidx.core.content.ContextCompat;
import androidx.core.view.ViewCompat;

import com.selletra.video.ViewIds;
import com.selletra.video.analytics.AnalyticsKt;
import com.selletra.video.base.BaseActivity;
import com.selletra.video.base.SingleMediaActivity;
import com.selletra.video.convert.ConvertJob;
import com.selletra.video.convert.ConvertManager;
import com.selletra.video.convert.ConvertService;
import com.selletra.video.emotion.Emotion;
import com.selletra.video.extension.ExtensionKt;
import com.selletra.video.media.composer.Mp4Composer;
import com.selletra.video.media.gl.filter.WatermarkFilter;
import com.selletra.video.mydocuments.StorageDirs;
import com.selletra.video.picker.MediaEntity;
import com.selletra.video.picker.MediaEntityKt;
import com.selletra.video.result.FileNameDialog;
import com.selletra.video.sticker.event.CloseIconEvent;
import com.selletra.video.sticker.event.DragIconEvent;
import com.selletra.video.sticker.event.FlipIconEvent;
import com.selletra.video.sticker.event.IconEvent;
import com.selletra.video.widget.NoDelEditText;
import com.selletra.video.widget.NoProgressPlayer;
import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.effective.android.panel.PanelSwitchHelper;
import com.effective.android.panel.interfaces.listener.OnPanelChangeListenerBuilder;
import com.effective.android.panel.interfaces.listener.OnViewClickListenerBuilder;
import com.effective.android.panel.view.panel.IPanelView;
import com.library.util.ActivityTask;
import com.library.util.ActivityTaskKt;
import com.library.util.AndroidUtilsKt;
import com.library.util.ResourceUtilKt;

import com.library.common.base.AppHolder;

import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.Pair;
import kotlin.Unit;
import kotlin.collections.CollectionsKt;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.functions.Function3;
import kotlin.text.StringsKt;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Objects;

public final class WatermarkActivity extends SingleMediaActivity implements View.OnClickListener {
   /**
    * Built on the first getPanelInstance call. onCreate makes that call after setContentView and
    * initViews, and the sticker icon callbacks reach the helper the same way.
    */
   private final Lazy panelHolder;
   /**
    * The views are looked up on first use, so this must not be read before setContentView. After
    * each updateIconSelection, at most one of these three icons is selected.
    */
   private final Lazy iconViews;
   /**
    * The text sticker currently being edited, or null when none is. It is written only through
    * setTextSticker, so the text panel always refers to the same sticker.
    */
   private TextSticker textSticker;
   /**
    * Created on the first findViewCompat call. An id whose lookup returned null is stored as null
    * and is looked up again the next time.
    */
   private HashMap viewCache;

   public WatermarkActivity() {
      panelHolder = LazyKt.lazy(new Function0<PanelSwitchHelper>() {
         public final PanelSwitchHelper invoke() {
            return WatermarkActivity.createPanelHelper(WatermarkActivity.this);
         }
      });
      iconViews = LazyKt.lazy(new Function0<ImageView[]>() {
         public final ImageView[] invoke() {
            return new ImageView[]{
                    (ImageView) WatermarkActivity.this.findViewCompat(ViewIds.text_input),
                    (ImageView) WatermarkActivity.this.findViewCompat(ViewIds.text_setting),
                    (ImageView) WatermarkActivity.this.findViewCompat(ViewIds.emotion)};
         }
      });
   }

   /**
    * These static helpers only forward to private members, so the anonymous callbacks in this
    * class can reach them.
    */
   public static final void startExport(WatermarkActivity activity, int videoWidth, int videoHeight) {
      activity.exportWatermark(videoWidth, videoHeight);
   }

   public static final void editTextSticker(WatermarkActivity activity, TextSticker sticker) {
      activity.setTextSticker(sticker);
   }

   public static final void handleIconClick(WatermarkActivity activity, View view) {
      activity.updateIconSelection(view);
   }

   public static final PanelSwitchHelper createPanelHelper(WatermarkActivity activity) {
      return activity.createPanel();
   }

   public static final TextSticker getTextSticker(WatermarkActivity activity) {
      return activity.textSticker;
   }

   public static final MediaEntity getPickedMedia(WatermarkActivity activity) {
      return activity.getMediaEntity();
   }

   public static final PanelSwitchHelper getPanel(WatermarkActivity activity) {
      return activity.getPanelInstance();
   }

   public static final void hideOperation(WatermarkActivity activity) {
      activity.showActionButtons();
   }

   public static final void showOperation(WatermarkActivity activity) {
      activity.showOperationPanel();
   }

   /**
    * Sends the system crop intent and writes a PNG to output. The first resolving activity is
    * pinned as the target so no chooser is shown. A start that fails reaches the callback as a
    * cancelled result; false is returned when the request itself throws, which debug builds
    * rethrow instead.
    */
   private final boolean startCrop(Uri input, Uri output, Function2<? super Integer, ? super Intent, Unit> callback) {
      boolean started;
      Intent intent = new Intent("com.android.camera.action.CROP");
      intent.setDataAndType(input, "image/*");
      // These extras ask the crop activity to write a PNG to the output Uri rather than return the
      // bitmap in the result Intent.
      intent.putExtra("crop", "true");
      intent.putExtra("scale", true);
      intent.putExtra("circleCrop", false);
      intent.putExtra("return-data", false);
      intent.putExtra("output", output);
      intent.putExtra("noFaceDetection", true);
      intent.putExtra("outputFormat", Bitmap.CompressFormat.PNG.toString());

      try {
         List resInfo = this.getPackageManager().queryIntentActivities(intent, 0);
         // With no match the intent stays implicit, and starting it is left to fail.
         if (resInfo.size() > 0) {
            ResolveInfo appCandidate = (ResolveInfo) resInfo.get(0);
            intent.setComponent(new ComponentName(appCandidate.activityInfo.packageName, appCandidate.activityInfo.name));
         }

         AndroidUtilsKt.startActivityForResult(this, intent, callback);
         started = true;
      } catch (Exception ex) {
         started = false;
         if (AppHolder.isDebug()) {
            throw ex;
         }
      }

      return started;
   }

   /**
    * Picks an image from the gallery, crops it into a temporary PNG file and adds the decoded
    * result as a DrawableSticker. The temp file is deleted whether the crop succeeds, is cancelled
    * or cannot be requested. A failure toast appears only when the pick yields no Uri or the crop
    * request throws.
    */
   private final void pickImage() {
      AndroidUtilsKt.startActivityForResult(this, new Intent("android.intent.action.PICK", StorageDirs.instance.getImageUri()), new Function2() {
         public final void onResult(int resultCode, Intent data) {
            // A cancelled pick does nothing and shows no toast.
            if (resultCode == Activity.RESULT_OK) {
               Uri uri = data != null ? data.getData() : null;
               if (uri != null) {
                  // The crop output Uri points at this file, which onCropResult decodes and then
                  // deletes.
                  final File croppedFile = StorageDirs.instance.createTempImageFile();
                  final Uri croppedUri = Uri.fromFile(croppedFile);
                  if (!WatermarkActivity.this.startCrop(uri, croppedUri, new Function2() {
                     public final void onCropResult(int cropResultCode, Intent cropData) {
                        if (cropResultCode == Activity.RESULT_OK) {
                           // The bitmap is decoded before the delete below, so the sticker holds
                           // the pixels in memory rather than depending on the file.
                           Bitmap bitmap = BitmapFactory.decodeFile(croppedFile.getAbsolutePath());
                           DrawableSticker stickerEntity = new DrawableSticker(new BitmapDrawable(WatermarkActivity.this.getResources(), bitmap));
                           ((StickerView) WatermarkActivity.this.findViewCompat(ViewIds.sticker_view)).addSticker(stickerEntity);
                        }
                        // A cancelled or failed crop leaves no use for the temp file either.
                        croppedFile.delete();
                     }

                     @Override
                     public Object invoke(Object code, Object intent) {
                        this.onCropResult(((Number) code).intValue(), (Intent) intent);
                        return Unit.INSTANCE;
                     }
                  })) {
                     // startCrop returned false because the request threw, so the temp file is
                     // removed here and a failure toast is shown.
                     croppedFile.delete();
                     AndroidUtilsKt.showOperationFailureToast();
                  }
               } else {
                  // Reached when the pick returned OK but without a data Uri.
                  AndroidUtilsKt.showOperationFailureToast();
               }
            }
         }

         @Override
         public Object invoke(Object code, Object intent) {
            this.onResult(((Number) code).intValue(), (Intent) intent);
            return Unit.INSTANCE;
         }
      });
   }

   /**
    * Starts a new text sticker. It clears the input and tags it with an empty string, so an
    * abandoned edit removes the sticker in showOperationPanel. It then adds a white sticker of
    * text size 20 to the StickerView and makes it the edited sticker.
    */
   private final void addTextSticker() {
      EditText input = (NoDelEditText) this.findViewCompat(ViewIds.input);
      input.requestFocus();
      Editable editableText = input.getEditableText();
      if (editableText != null) {
         editableText.clear();
      }

      this.showTextInput("");
      ImageView textSetting = (ImageView) this.findViewCompat(ViewIds.text_setting);
      // Stays disabled until afterTextChanged sees non-blank text.
      textSetting.setEnabled(false);
      TextSticker textSticker = new TextSticker((StickerView) this.findViewCompat(ViewIds.sticker_view));
      textSticker.setTextColor(Color.WHITE);
      textSticker.setTextSize(20.0F);
      // Called after the size change and before the sticker is added, just as afterTextChanged
      // calls it after every text update.
      textSticker.resizeText();
      StickerView stickerView = (StickerView) this.findViewCompat(ViewIds.sticker_view);
      stickerView.addSticker(textSticker);
      this.setTextSticker(textSticker);
   }

   /**
    * The tag is the text to restore if editing is abandoned: empty for a new sticker, the previous
    * text for an edited one. showOperationPanel reads it back through getInputTag. The StickerView
    * enters edit mode, and a scroll listener is scheduled to bring the focused sticker into view.
    */
   private final void showTextInput(CharSequence tag) {
      EditText input = (NoDelEditText) this.findViewCompat(ViewIds.input);
      input.setTag(tag);
      StickerView stickerView = (StickerView) this.findViewCompat(ViewIds.sticker_view);
      stickerView.setEditTextMode(true);
      this.createScrollHelper();
   }

   /**
    * Called when the keyboard or a panel opens. It hides the operation bar and the preview actions
    * and shows the editing action row; showOperationPanel reverses all three.
    */
   private final void showActionButtons() {
      FrameLayout videoOperation = (FrameLayout) this.findViewCompat(ViewIds.video_operation);
      videoOperation.setVisibility(View.GONE);
      LinearLayout actionShowLayout = (LinearLayout) this.findViewCompat(ViewIds.action_show_layout);
      actionShowLayout.setVisibility(View.GONE);
      RelativeLayout actionRealLayout = (RelativeLayout) this.findViewCompat(ViewIds.action_real_layout);
      actionRealLayout.setVisibility(View.VISIBLE);
   }

   /**
    * The fallback path, reached from the composer job's onFailed when the input path is not blank.
    */
   private final void convertNative(String inputPath, File outFile, long duration, Bitmap watermark, Size size, int rotation) {
      ConvertService.Companion.start(new NativeWatermarkJob(outFile, inputPath, duration, watermark, size, rotation));
   }

   /**
    * The primary export path. It queues a job whose finish builds and starts an Mp4Composer that
    * draws the watermark at the top left, sets size and rotation, and trims to the given duration.
    * Progress, completion and failure are reported to ConvertManager and analytics.
    */
   private final void convertWatermark(final String inputPath, final Uri videoUri, final File outFile, final long duration, final Bitmap watermark, final Size size, final int rotation) {
      ConvertService.Companion.start(new ConvertJob() {
         // Null until finish runs, so a cancel before that does nothing.
         private Mp4Composer composer;

         public void finish() {
            Mp4Composer mp4Composer = new Mp4Composer(videoUri, outFile.getAbsolutePath());
            mp4Composer.setFilter(new WatermarkFilter(watermark, WatermarkFilter.Position.LEFT_TOP));
            mp4Composer.setOutputSize(size);
            mp4Composer.setRotation(rotation);
            mp4Composer.setTrim(0L, duration);
            mp4Composer.setListener(new Mp4Composer.Mp4ComposerListener() {
               public void onProgress(float progress) {
                  ConvertManager manager = ConvertManager.INSTANCE;
                  String title = WatermarkActivity.this.getString(com.selletra.videoking.R.string.watermark);
                  String name = outFile.getName();
                  // The composer's progress is multiplied by 100 before it is passed on, so 0.42
                  // is reported as 42.
                  manager.notifyProgress(title, name, progress * 100.0F);
               }

               public void onCompleted(boolean canceled) {
                  // The result is reported first; a cancelled run then deletes its partial output.
                  ConvertManager.INSTANCE.convert(canceled, outFile.getAbsolutePath());
                  String event;
                  if (canceled) {
                     outFile.delete();
                     event = "NativeWatermark_Cancel";
                  } else {
                     event = "NativeWatermark_Success";
                  }

                  AnalyticsKt.logEventDefault(event);
               }

               public void onFailed(Exception ex) {
                  // The partial output is deleted first, so the ffmpeg retry writes the same file
                  // afresh.
                  outFile.delete();
                  AnalyticsKt.logEventDefault("NativeWatermark_Failure");
                  if (!StringsKt.isBlank(inputPath)) {
                     // The retry reuses the same output file, output size, rotation and
                     // already-scaled watermark bitmap.
                     WatermarkActivity.startNativeConvert(WatermarkActivity.this, inputPath, outFile, duration, watermark, size, rotation);
                  } else {
                     // With no input path there is nothing to hand to ffmpeg, so the conversion is
                     // ended as failed (true: failed or cancelled) without a retry.
                     ConvertManager.INSTANCE.convert(true);
                  }

               }
            });
            // Stored before start, so a cancel that arrives while the composer runs can reach it.
            this.composer = mp4Composer;
            mp4Composer.start();
         }

         public void cancel() {
            Mp4Composer current = this.composer;
            if (current != null) {
               current.cancel();
            }

         }
      });
   }

   /**
    * Ignored for null or disabled views. Otherwise each of the three toolbar icons is selected
    * only if it is the given view, so a view outside the set clears all three.
    */
   private final void updateIconSelection(View view) {
      if (view != null && view.isEnabled()) {
         ImageView[] icons = this.getIconViews();
         int count = icons.length;

         for (int index = 0; index < count; ++index) {
            ImageView icon = icons[index];
            icon.setSelected(Objects.equals(icon, view));
         }
      }

   }

   public static final void startNativeConvert(WatermarkActivity activity, String inputPath, File outFile, long duration, Bitmap watermark, Size size, int rotation) {
      activity.convertNative(inputPath, outFile, duration, watermark, size, rotation);
   }

   public static final void startComposerConvert(WatermarkActivity activity, String inputPath, Uri videoUri, File outFile, long duration, Bitmap watermark, Size size, int rotation) {
      activity.convertWatermark(inputPath, videoUri, outFile, duration, watermark, size, rotation);
   }

   public static final boolean startCropForResult(WatermarkActivity activity, Uri inputPath, Uri outPath, Function2 callback) {
      return activity.startCrop(inputPath, outPath, callback);
   }

   public static final void showTextInputFor(WatermarkActivity activity, CharSequence tag) {
      activity.showTextInput(tag);
   }

   /**
    * mutate gives this view its own drawable state, so the tint does not change other users of the
    * same drawable resource.
    */
   private final void setIconTint(ImageView view, int iconRes) {
      Drawable icon = ResourceUtilKt.getDrawable(iconRes).mutate();
      // The first matching state wins: the accent colour when selected, the dark primary colour
      // when enabled, otherwise light grey.
      icon.setTintList(ExtensionKt.createColorStateList(new int[]{this.getColor(com.selletra.videoking.R.color.colorAccent), this.getColor(com.selletra.videoking.R.color.colorPrimaryDark), Color.LTGRAY}, new int[]{android.R.attr.state_selected, android.R.attr.state_enabled, 0}));
      view.setImageDrawable(icon);
   }

   /**
    * Installs four corner icons on the StickerView: flip at top right, close at top left, drag at
    * bottom right and edit at bottom left. The close and edit icons also act on the panel helper
    * and the text input.
    */
   private final void initStickerIcons() {
      StickerIcon dragIcon = new StickerIcon(ContextCompat.getDrawable(this, com.selletra.videoking.R.drawable.ic_fill_drag), StickerIcon.RIGHT_BOTTOM);
      dragIcon.setIconEvent(new DragIconEvent());
      StickerIcon closeIcon = new StickerIcon(ContextCompat.getDrawable(this, com.selletra.videoking.R.drawable.ic_fill_close), StickerIcon.LEFT_TOP);
      closeIcon.setIconEvent(new CloseIconEvent() {
         @Override
         public void onActionUp(StickerView stickerView, MotionEvent event) {
            super.onActionUp(stickerView, event);
            // After the base close handling, the panel helper is reset, the same step that
            // text_close and action_ok use to end editing.
            WatermarkActivity.getPanel(WatermarkActivity.this).resetState();
         }
      });
      StickerIcon flipIcon = new StickerIcon(ContextCompat.getDrawable(this, com.selletra.videoking.R.drawable.ic_fill_flip_h), StickerIcon.RIGHT_TOP);
      flipIcon.setIconEvent(new FlipIconEvent());
      StickerIcon editIcon = new StickerIcon(ContextCompat.getDrawable(this, com.selletra.videoking.R.drawable.ic_fill_edit), StickerIcon.LEFT_BOTTOM);
      // The edit icon is shown only while the panel helper reports isResetState() and the focused
      // sticker is text.
      editIcon.setVisibleCondition(new StickerIcon.VisibleCondition() {
         @Override
         public final boolean isVisible() {
            if (WatermarkActivity.getPanel(WatermarkActivity.this).isResetState()) {
               StickerView stickerView = (StickerView) WatermarkActivity.this.findViewCompat(ViewIds.sticker_view);
               return stickerView.getFocusSticker() instanceof TextSticker;
            } else {
               return false;
            }
         }
      });
      editIcon.setIconEvent(new IconEvent.Adapter() {
         @Override
         public void onActionUp(StickerView stickerView, MotionEvent event) {
            // Re-edits an existing text sticker and does nothing unless the focused sticker is
            // text. The sticker becomes textSticker, and its current text is stored as the input
            // tag so an abandoned edit restores it. The text is loaded into the input, and the
            // keyboard state is requested.
            Sticker focusSticker = stickerView.getFocusSticker();
            TextSticker ts = focusSticker instanceof TextSticker ? (TextSticker) focusSticker : null;
            if (ts != null) {
               WatermarkActivity.editTextSticker(WatermarkActivity.this, ts);
               CharSequence text = ts.getText();
               WatermarkActivity.showTextInputFor(WatermarkActivity.this, text);
               EditText input = (NoDelEditText) WatermarkActivity.this.findViewCompat(ViewIds.input);
               // setText fires afterTextChanged, which writes the same text back into the
               // now-current sticker and resizes it.
               input.setText(text);
               WatermarkActivity.getPanel(WatermarkActivity.this).toKeyboardState(false);
            }

         }
      });
      StickerView stickerView = (StickerView) this.findViewCompat(ViewIds.sticker_view);
      stickerView.setIcons(CollectionsKt.listOf(new StickerIcon[]{flipIcon, closeIcon, dragIcon, editIcon}));
   }

   /**
    * Wires the screen once at creation. It starts the preview player bound to the lifecycle, loads
    * a half-size thumbnail, shows the resolution label and fits the video container to the video's
    * aspect ratio. It then installs the sticker icons, the export button, the input's key and text
    * listeners, the click handlers and the tinted toolbar icons.
    */
   private final void initViews() {
      // The display size may be unknown (zero or less). Such values skip the resolution label here
      // and make export fail later.
      Pair<Integer, Integer> displaySize = getMediaEntity().getDisplaySize();
      final int videoWidth = displaySize.component1();
      final int videoHeight = displaySize.component2();
      TextureView videoView = (TextureView) this.findViewCompat(ViewIds.video_view);
      ImageView thumbnail = (ImageView) this.findViewCompat(ViewIds.thumbnail);
      CheckBox switcher = (CheckBox) this.findViewCompat(ViewIds.switcher);
      NoProgressPlayer player = new NoProgressPlayer(videoView, thumbnail, switcher);
      // The player is registered as a lifecycle observer, so it receives the activity's lifecycle
      // events.
      this.getLifecycle().addObserver(player);
      player.play(getMediaEntity(), null);
      RequestBuilder<Drawable> request = Glide.with(this).load(getMediaEntity().getUri());
      request.transition(new DrawableTransitionOptions().crossFade());
      // sizeMultiplier 0.5 makes Glide load the thumbnail at half the target view's size.
      request.sizeMultiplier(0.5F).into(thumbnail);
      TextView videoInfo = (TextView) this.findViewCompat(ViewIds.video_info);
      videoInfo.setBackground(ExtensionKt.createRoundedDrawable(855638016, 4.0F));
      // Example: a 1920 by 1080 video shows the two formatted dimensions joined by *, followed by
      // " | " and the formatted file size.
      if (videoWidth > 0 && videoHeight > 0) {
         String resolutionInfo = ExtensionKt.formatInt(videoWidth) + "*" + ExtensionKt.formatInt(videoHeight) + " | " + getMediaEntity().getFormattedSize();
         TextView infoView = (TextView) this.findViewCompat(ViewIds.video_info);
         infoView.setText(resolutionInfo);
      }

      FrameLayout videoLayout = (FrameLayout) this.findViewCompat(ViewIds.video_layout);
      int videoLayoutWidth = videoLayout.getWidth();
      int videoLayoutHeight = videoLayout.getHeight();
      // Fits the container at once when the layout already has a valid size; otherwise it waits
      // for the next layout pass. The ratio is width over height, so 1920 / 1080 gives about 1.78.
      if (ViewCompat.isLaidOut(videoLayout) && !videoLayout.isLayoutRequested()) {
         FrameLayout container = (FrameLayout) this.findViewCompat(ViewIds.video_container);
         ExtensionKt.fitViewToAspect(container, (float) videoWidth * 1.0F / (float) videoHeight, videoLayoutWidth, videoLayoutHeight);
      } else {
         videoLayout.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            public void onLayoutChange(View view, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
               // Removed first, so the fit runs only once, on the first layout change.
               view.removeOnLayoutChangeListener(this);
               int videoLayoutWidth = view.getWidth();
               int videoLayoutHeight = view.getHeight();
               FrameLayout container = (FrameLayout) WatermarkActivity.this.findViewCompat(ViewIds.video_container);
               ExtensionKt.fitViewToAspect(container, (float) videoWidth * 1.0F / (float) videoHeight, videoLayoutWidth, videoLayoutHeight);
            }
         });
      }

      this.initStickerIcons();
      LayerDrawable checkDrawable = new LayerDrawable(new Drawable[]{ResourceUtilKt.getDrawable(com.selletra.videoking.R.drawable.ic_switcher)});
      // Renders the switcher icon at a fixed 28dp, centred, whatever size the
      // background has.
      int pxSize = AndroidUtilsKt.dipToPxRounded(28);
      checkDrawable.setLayerSize(0, pxSize, pxSize);
      checkDrawable.setLayerGravity(0, Gravity.CENTER);
      switcher.setBackground(checkDrawable);
      ImageView exportView = (ImageView) this.findViewCompat(ViewIds.export);
      exportView.setOnClickListener(new View.OnClickListener() {
         // Passes the display size captured when the views were set up.
         public final void onClick(View it) {
            WatermarkActivity.startExport(WatermarkActivity.this, videoWidth, videoHeight);
         }
      });
      ((NoDelEditText) this.findViewCompat(ViewIds.input)).setOnKeyListener(new View.OnKeyListener() {
         public final boolean onKey(View view, int keyCode, KeyEvent event) {
            // On DEL key-up the delete is handed to Emotion deleteTrailingEmoji so an
            // emoticon is removed as a whole, and the default handling is consumed. Key-down still
            // falls through.
            if (keyCode == KeyEvent.KEYCODE_DEL) {
               if (event.getAction() == KeyEvent.ACTION_UP) {
                  EditText input = (NoDelEditText) WatermarkActivity.this.findViewCompat(ViewIds.input);
                  Editable text = input.getText();
                  if (text != null) {
                     Emotion.companion.deleteTrailingEmoji(text);
                  }

                  return true;
               }
            }

            return false;
         }
      });
      EditText input = (NoDelEditText) this.findViewCompat(ViewIds.input);
      input.addTextChangedListener(new TextWatcher() {
         public void onTextChanged(CharSequence s, int start, int before, int count) {
         }

         public void beforeTextChanged(CharSequence s, int start, int count, int after) {
         }

         // Keeps text_setting enabled only for non-blank text and copies every edit into the
         // sticker being edited, then resizes it. textSticker is read fresh on each call, so edits
         // made while no sticker is being edited change only the input.
         public void afterTextChanged(Editable s) {
            if (s != null) {
               ImageView textSetting = (ImageView) WatermarkActivity.this.findViewCompat(ViewIds.text_setting);
               textSetting.setEnabled(!StringsKt.isBlank(s));
               TextSticker sticker = WatermarkActivity.getTextSticker(WatermarkActivity.this);
               if (sticker != null) {
                  sticker.setText(s);
               }

               sticker = WatermarkActivity.getTextSticker(WatermarkActivity.this);
               if (sticker != null) {
                  sticker.resizeText();
               }
            }

         }
      });
      ((TextView) this.findViewCompat(ViewIds.text_sticker)).setOnClickListener(this);
      ((TextView) this.findViewCompat(ViewIds.image_sticker)).setOnClickListener(this);
      ((ImageView) this.findViewCompat(ViewIds.text_close)).setOnClickListener(this);
      ((ImageView) this.findViewCompat(ViewIds.text_input)).setOnClickListener(this);
      ((ImageView) this.findViewCompat(ViewIds.action_ok)).setOnClickListener(this);
      // Each toolbar icon gets setIconTint's selected, enabled and grey tint list.
      ImageView iconView = (ImageView) this.findViewCompat(ViewIds.text_input);
      this.setIconTint(iconView, com.selletra.videoking.R.drawable.ic_baseline_keyboard_24);
      iconView = (ImageView) this.findViewCompat(ViewIds.text_setting);
      this.setIconTint(iconView, com.selletra.videoking.R.drawable.ic_baseline_text_fields_24);
      iconView = (ImageView) this.findViewCompat(ViewIds.emotion);
      this.setIconTint(iconView, com.selletra.videoking.R.drawable.ic_baseline_insert_emoticon_24);
   }

   /**
    * The only writer of textSticker. The text panel receives the same sticker, or null when
    * editing ends.
    */
   private final void setTextSticker(TextSticker sticker) {
      this.textSticker = sticker;
      TextPanelView textPanel = (TextPanelView) this.findViewCompat(ViewIds.text_panel);
      textPanel.setTextSticker(sticker);
   }

   /**
    * Builds the panel helper. The keyboard, focus, content-scroll and panel-height hooks come from
    * the shared function objects. View clicks update the toolbar icon selection, and opening the
    * keyboard or a panel shows the editing action row. Closing everything restores the operation
    * bar through showOperationPanel.
    */
   private final PanelSwitchHelper createPanel() {
      PanelSwitchHelper.Builder builder = new PanelSwitchHelper.Builder(this);
      builder.addKeyboardStateListener(KeyboardListenerInit.INSTANCE);
      builder.addEditTextFocusChangeListener(FocusListenerInit.INSTANCE);
      builder.addViewClickListener(new Function1() {
         @Override
         public Object invoke(Object receiver) {
            this.configure((OnViewClickListenerBuilder) receiver);
            return Unit.INSTANCE;
         }

         public final void configure(OnViewClickListenerBuilder listeners) {
            listeners.onClickBefore(new Function1() {
               @Override
               public Object invoke(Object view) {
                  onIconClick((View) view);
                  return Unit.INSTANCE;
               }

               public final void onIconClick(View view) {
                  WatermarkActivity.handleIconClick(WatermarkActivity.this, view);
               }
            });
         }
      });
      builder.addPanelChangeListener(new Function1() {
         @Override
         public Object invoke(Object receiver) {
            this.configure((OnPanelChangeListenerBuilder) receiver);
            return Unit.INSTANCE;
         }

         public final void configure(OnPanelChangeListenerBuilder listeners) {
            listeners.onKeyboard(new Function0() {
               @Override
               public Object invoke() {
                  this.onKeyboardShown();
                  return Unit.INSTANCE;
               }

               public final void onKeyboardShown() {
                  WatermarkActivity.hideOperation(WatermarkActivity.this);
               }
            });
            // showOperationPanel, called from here, is where an abandoned or confirmed text edit
            // is settled.
            listeners.onNone(new Function0() {
               @Override
               public Object invoke() {
                  this.onAllClosed();
                  return Unit.INSTANCE;
               }

               public final void onAllClosed() {
                  WatermarkActivity.showOperation(WatermarkActivity.this);
               }
            });
            listeners.onPanel(new Function1() {
               @Override
               public Object invoke(Object panel) {
                  this.onPanelShown((IPanelView) panel);
                  return Unit.INSTANCE;
               }

               public final void onPanelShown(IPanelView panel) {
                  WatermarkActivity.hideOperation(WatermarkActivity.this);
               }
            });
            listeners.onPanelSizeChange(PanelSizeLogger.INSTANCE);
         }
      });
      builder.addContentScrollMeasurer(ScrollMeasurerInit.INSTANCE);
      builder.addPanelHeightMeasurer(PanelHeightMeasurerInit.INSTANCE);
      builder.logTrack(true);
      return builder.build(false);
   }

   /**
    * Hands ScrollViewInit to runTask with this activity, which attaches a new
    * ScrollToStickerListener each time showTextInput runs.
    */
   private final ActivityTask createScrollHelper() {
      return ActivityTaskKt.runTask(this, ScrollViewInit.INSTANCE);
   }

   /**
    * Opens the file-name dialog for the picked video. Its callback receives the chosen name,
    * output size and rotation, snapshots the StickerView, scales the snapshot to the video's
    * display size and starts the composer job. The switcher CheckBox that initViews handed to
    * NoProgressPlayer is unchecked first.
    */
   private final void exportWatermark(final int videoWidth, final int videoHeight) {
      CheckBox switcher = (CheckBox) this.findViewCompat(ViewIds.switcher);
      switcher.setChecked(false);
      FileNameDialog dialog = new FileNameDialog(this, getMediaEntity(), getMediaEntity().getSimpleName(), getMediaEntity().getDuration(), 1.0F, new Function3() {
         public final void exportBitmap(String outputFileName, Size outputSize, int rotation) {
            Bitmap sticker;
            try {
               StickerView stickerView = (StickerView) WatermarkActivity.this.findViewCompat(ViewIds.sticker_view);
               // ARGB_8888 keeps an alpha channel, so areas without stickers can remain
               // transparent in the overlay.
               sticker = AndroidUtilsKt.snapshot(stickerView, Bitmap.Config.ARGB_8888);
            } catch (Exception ex) {
               AppHolder.isDebug();
               // A failed snapshot is treated like a missing one and ends in the failure toast
               // below.
               sticker = null;
            }

            // An unknown (zero or -1) display size leaves nothing to scale the overlay to, so the
            // export fails with the toast below as well.
            if (sticker != null && videoWidth > 0 && videoHeight > 0) {
               // Scaled to the video's display size, not the StickerView's on-screen size. For
               // example, a 540 by 960 snapshot becomes 1080 by 1920 for a 1080 by 1920 video.
               Bitmap bitmap = Bitmap.createScaledBitmap(sticker, videoWidth, videoHeight, true);
               // resolutionName builds the output name from the picked media, the chosen name and
               // the output size, and the file gets an mp4 extension.
               File outFile = StorageDirs.instance.createWatermarkFile(MediaEntityKt.resolutionName(getPickedMedia(WatermarkActivity.this), outputFileName, outputSize), "mp4");
               String path = getPickedMedia(WatermarkActivity.this).getPath();
               Uri uri = getPickedMedia(WatermarkActivity.this).getUri();
               long duration = getPickedMedia(WatermarkActivity.this).getDuration();
               startComposerConvert(WatermarkActivity.this, path, uri, outFile, duration, bitmap, outputSize, rotation);
            } else {
               AndroidUtilsKt.showOperationFailureToast();
            }

         }

         @Override
         public Object invoke(Object name, Object size, Object rotation) {
            this.exportBitmap((String) name, (Size) size, ((Number) rotation).intValue());
            return Unit.INSTANCE;
         }
      });
      dialog.showDialog(true);
   }

   private final PanelSwitchHelper getPanelInstance() {
      return (PanelSwitchHelper) this.panelHolder.getValue();
   }

   /**
    * Returns null when the tag is absent or is not text.
    */
   private final CharSequence getInputTag() {
      EditText input = (NoDelEditText) this.findViewCompat(ViewIds.input);
      Object tag = input.getTag();
      return tag instanceof CharSequence ? (CharSequence) tag : null;
   }

   /**
    * Ends text editing when the keyboard and panels close: it reverses showActionButtons and turns
    * off edit mode. With a non-blank tag, the previous text goes back into the input while
    * textSticker is still set, so afterTextChanged restores it on the sticker. With a blank tag,
    * the new sticker is removed. Clearing textSticker last is what makes that restore reach the
    * sticker.
    */
   private final void showOperationPanel() {
      FrameLayout videoOperation = (FrameLayout) this.findViewCompat(ViewIds.video_operation);
      videoOperation.setVisibility(View.VISIBLE);
      LinearLayout actionShowLayout = (LinearLayout) this.findViewCompat(ViewIds.action_show_layout);
      actionShowLayout.setVisibility(View.VISIBLE);
      RelativeLayout actionRealLayout = (RelativeLayout) this.findViewCompat(ViewIds.action_real_layout);
      actionRealLayout.setVisibility(View.GONE);
      StickerView stickerView = (StickerView) this.findViewCompat(ViewIds.sticker_view);
      stickerView.setEditTextMode(false);
      CharSequence inputTag = this.getInputTag();
      if (inputTag != null && !StringsKt.isBlank(inputTag)) {
         ((NoDelEditText) this.findViewCompat(ViewIds.input)).setText(inputTag);
      } else {
         ((StickerView) this.findViewCompat(ViewIds.sticker_view)).remove(this.textSticker);
      }

      this.setTextSticker(null);
   }

   private final ImageView[] getIconViews() {
      return (ImageView[]) this.iconViews.getValue();
   }

   /**
    * False when nothing is being edited or the edited sticker has no text.
    */
   private final boolean hasFocusedText() {
      TextSticker current = this.textSticker;
      return current != null ? current.hasText() : false;
   }

   /**
    * The StickerView sees every touch after normal dispatch, even one that a child consumed, while
    * the normal dispatch result is still returned.
    */
   @Override
   public boolean dispatchTouchEvent(MotionEvent ev) {
      boolean result = super.dispatchTouchEvent(ev);
      ((StickerView) this.findViewCompat(ViewIds.sticker_view)).handleTouchEvent(ev);
      return result;
   }

   /**
    * Routes clicks by id. text_sticker starts a new text sticker and selects the keyboard icon,
    * and image_sticker picks an image. text_input selects its icon, clears input focus and
    * requests the keyboard state. text_close and action_ok both reset the panel helper, and other
    * ids or a null view do nothing.
    */
   @Override
   public void onClick(View view) {
      Integer id = view != null ? view.getId() : null;
      if (id == null || id != com.selletra.videoking.R.id.text_sticker) {
         if (id == null || id != com.selletra.videoking.R.id.image_sticker) {
            if (id == null || id != com.selletra.videoking.R.id.text_close) {
               if (id != null && id == com.selletra.videoking.R.id.text_input) {
                  this.updateIconSelection(view);
                  ((NoDelEditText) this.findViewCompat(ViewIds.input)).clearFocus();
                  this.getPanelInstance().toKeyboardState(false);
                  return;
               }

               if (id == null || id != com.selletra.videoking.R.id.action_ok) {
                  return;
               }

               // Confirming with text clears textSticker before the reset, so showOperationPanel
               // no longer reaches it: the old text is not written back and the sticker is not
               // passed to remove. Confirming without text falls through to the same abandon
               // handling as text_close.
               if (this.hasFocusedText()) {
                  this.setTextSticker(null);
               }
            }

            this.getPanelInstance().resetState();
         } else {
            this.pickImage();
         }
      } else {
         this.addTextSticker();
         this.updateIconSelection((ImageView) this.findViewCompat(ViewIds.text_input));
      }
   }

   @Override
   protected void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      this.setContentView(com.selletra.videoking.R.layout.activity_watermark);
      this.initViews();
      this.getPanelInstance().setContentScrollOutsideEnable(false);
      this.addBackAction(new BaseActivity.OnBackAction() {
         @Override
         public final void handle(OnBackPressedCallback it) {
            // When hookSystemBackByPanelSwitcher returns true, the helper is reset and the
            // activity stays open; otherwise the activity finishes.
            if (WatermarkActivity.getPanel(WatermarkActivity.this).hookSystemBackByPanelSwitcher()) {
               WatermarkActivity.getPanel(WatermarkActivity.this).resetState();
            } else {
               WatermarkActivity.this.finish();
            }

         }
      });
   }

   /**
    * Caches findViewById results by id. Every view lookup in these classes goes through here, so
    * repeat lookups of a found view cost one map access.
    */
   public View findViewCompat(int id) {
      if (this.viewCache == null) {
         this.viewCache = new HashMap();
      }

      View view = (View) this.viewCache.get(id);
      if (view == null) {
         view = this.findViewById(id);
         this.viewCache.put(id, view);
      }

      return view;
   }
}
