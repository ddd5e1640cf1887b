/*
 * Provides shared top-level helpers for video metadata, duration, size and timestamp text, toolbar
 * menus, dialogs, touch repeat, canvas clipping and view sizing. Each metadata read (getVideoSize,
 * getVideoRotation and the frame fallback in takeSnapshot) goes through Uri.metaData, which opens
 * one MediaMetadataRetriever per call and releases it before returning. Each date formatter is
 * built anew on every call instead of being shared. The coroutine helpers start on uiJob, and
 * takeSnapshot moves its file work to Dispatchers.IO before returning to the main thread to
 * dismiss its dialog. The JvmName annotation exposes these functions to Java as static methods of
 * ExtensionKt.
 */
@file:JvmName("ExtensionKt")

package com.selletra.video.extension

import android.animation.ValueAnimator
import android.annotation.SuppressLint
import android.app.Activity
import android.app.ProgressDialog
import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Path
import android.graphics.RectF
import android.graphics.Region
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.media.MediaMetadataRetriever
import android.media.MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT
import android.media.MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION
import android.media.MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.transition.TransitionManager
import android.util.Size
import android.view.Gravity
import android.view.MenuItem
import android.view.MotionEvent
import android.view.SoundEffectConstants
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.webkit.WebView
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.annotation.ColorInt
import androidx.annotation.Dimension
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.SearchView
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.LifecycleOwner
import com.selletra.video.analytics.logEvent
import com.selletra.video.ffmpeg.FfmpegUtil
import com.selletra.video.mydocuments.StorageDirs
import com.selletra.video.picker.MediaEntity
import com.selletra.video.picker.MediaEntityKt.fileToMediaEntity
import com.selletra.video.result.MediaResultActivity
import com.selletra.videoking.R
import com.bumptech.glide.Glide
import com.bumptech.glide.Priority
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.load.resource.bitmap.VideoDecoder
import com.bumptech.glide.request.RequestOptions
import com.chad.library.adapter.base.BaseQuickAdapter
import com.library.util.dipToPx
import com.library.util.dipToPxRounded
import com.library.util.findActivity
import com.library.util.ResourceUtilKt.getDrawable
import com.library.util.ResourceUtilKt.getString2
import com.library.util.isActive
import com.library.util.logDebug
import com.library.util.now
import com.library.util.BitmapSaveKt.saveBitmapToFile
import com.library.util.setDrawables
import com.library.util.showOperationFailureToast
import com.library.util.uiJob
import com.library.common.base.AppHolder.application
import com.library.common.base.AppHolder.reportError
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.withContext
import java.io.File
import java.text.DecimalFormat
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone
import java.util.concurrent.TimeUnit.MILLISECONDS
import kotlin.math.log10
import kotlin.math.pow

/**
 * Falls back to Size(-1, -1) when metaData returns null, so callers must test for negative sides
 * rather than null.
 */
fun getVideoSize(videoFilePath: Uri): Size = videoFilePath.metaData(VideoSizeReader) ?: Size(-1, -1)

private object VideoSizeReader : (MediaMetadataRetriever) -> Size {
    override fun invoke(retriever: MediaMetadataRetriever): Size {
        // A missing or non-numeric key becomes -1 for that side only, so one side can be valid
        // while the other is -1.
        val width = retriever.extractMetadata(METADATA_KEY_VIDEO_WIDTH)?.toIntOrNull() ?: -1
        val height = retriever.extractMetadata(METADATA_KEY_VIDEO_HEIGHT)?.toIntOrNull() ?: -1
        return Size(width, height)
    }
}

/**
 * Swaps the sides, so Size(1920, 1080) becomes Size(1080, 1920).
 */
fun Size.reversed() = Size(height, width)

/**
 * Returns the rotation in degrees from metadata, or 0 when the key is absent, not numeric, or the
 * retriever fails.
 */
fun getVideoRotation(videoFilePath: Uri): Int {
    return videoFilePath.metaData {
        logDebug("getVideoRotation", "videoFilePath=$videoFilePath")
        extractMetadata(METADATA_KEY_VIDEO_ROTATION)?.toIntOrNull()
    } ?: 0
}

/**
 * Strips everything from the first "Activity" on, so MainActivity gives "Main"; a class name
 * without "Activity" is returned whole.
 */
fun Activity.eventName() = javaClass.simpleName.substringBefore("Activity")


private fun createMinuteFormatter() = SimpleDateFormat("mm:ss.SSS", Locale.getDefault()).apply {
    timeZone = TimeZone.getTimeZone("UTC")
}

private fun createHourFormatter() = SimpleDateFormat("HH:mm:ss.SSS", Locale.getDefault()).apply {
    timeZone = TimeZone.getTimeZone("UTC")
}

/**
 * Unlike the duration formatters, this one keeps the default time zone, so timestamps come out in
 * local time.
 */
private fun createFileNameFormatter() = SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault())

/**
 * Durations under one hour use mm:ss.SSS, longer ones HH:mm:ss.SSS; the UTC zone keeps the local
 * offset from being added to the millisecond count. The hour field wraps past 24 hours.
 */
fun Long.formatDuration(): String = (if (this < 60 * 60 * 1000) createMinuteFormatter() else createHourFormatter()).format(this)


/**
 * Builds h:m:s from the whole-unit counts, with hours taken modulo 24 and omitted when zero; 65000
 * ms gives "01:05", 3725000 ms gives "01:02:05", and 25 hours gives "01:00:00".
 */
fun Long.formatDurationHms(): String {
    val hourPart: Long = MILLISECONDS.toHours(this) % 24
    val minPart: Long = MILLISECONDS.toMinutes(this) % 60
    val secPart: Long = MILLISECONDS.toSeconds(this) % 60
    val hh = "%02d".format(hourPart)
    val mm = "%02d".format(minPart)
    val ss = "%02d".format(secPart)
    return "${if (hourPart != 0L) "$hh:" else ""}$mm:$ss"
}

/**
 * Locale.ENGLISH keeps the decimal point a dot in every locale; 1234 ms gives "1.2".
 */
fun Long.formatSeconds(): String = "%.1f".format(Locale.ENGLISH, this / 1000F)


/**
 * Zero and negative sizes both short-circuit to this fixed text.
 */
fun Long.formatFileSize(): String {
    if (this <= 0) return "0KB"
    val units = arrayOf("B", "KB", "MB", "GB", "TB")
    // Computes floor(log base 1024 of the size) to pick the unit; 1536 gives 1.058, truncated to
    // 1, so the value is 1536 / 1024 = 1.5 and the result is "1.5 KB", while 500 gives "500 B".
    val digitGroups = (log10(toDouble()) / log10(1024.0)).toInt()
    return DecimalFormat("#,##0.#").format(
        this / 1024.0.pow(digitGroups.toDouble())
    ) + " " + units[digitGroups]
}

fun Long.formatTimeStamp(): String = createFileNameFormatter().format(this)

fun formatInt(i: Int) = "%d".format(i)


val View.isLayoutRtl get() = layoutDirection == View.LAYOUT_DIRECTION_RTL


/**
 * Runs block only when condition is false.
 */
fun runUnless(condition: Boolean, block: () -> Unit) {
    if (condition) return
    block()
}

/**
 * cancel() runs first so any listeners still attached receive their cancel and end callbacks;
 * removing listeners afterwards keeps later restarts from reaching them.
 */
fun ValueAnimator.stopAnimator() {
    cancel()
    removeAllUpdateListeners()
    removeAllListeners()
}


fun Toolbar.setupSearch(onQuery: (String) -> Unit): MenuItem {
    // Reuses an existing R.id.search item when the menu already has one; otherwise adds it with an
    // inflated search action view, so repeated calls do not duplicate the item.
    val search = menu.findItem(R.id.search) ?: menu.add(0, R.id.search, 0, R.string.search).apply {
        setIcon(R.drawable.icon_search)
        setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)
        actionView = View.inflate(context, R.layout.widget_search_view, null)
    }
    (search.actionView as? SearchView)?.apply {
        setOnQueryTextListener(object : SearchView.OnQueryTextListener {
            override fun onQueryTextSubmit(query: String?): Boolean {
                // Returning false leaves submit handling to the SearchView's default behavior;
                // only text changes reach onQuery.
                return false
            }

            override fun onQueryTextChange(newText: String): Boolean {
                // Fires on every keystroke, including when the text is cleared to empty.
                onQuery(newText)
                return true
            }
        })
    }
    return search
}

/**
 * The item is added without an id, so it can only be found later through the returned MenuItem.
 */
fun Toolbar.addMenuItem(title: String, icon: Drawable, onMenuItemClickListener: MenuItem.OnMenuItemClickListener): MenuItem = menu.add(title).apply {
    this.icon = icon
    setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)
    setOnMenuItemClickListener(onMenuItemClickListener)
}

fun WebView.loadAssetsFile(fileName: String) = loadUrl("file:///android_asset/$fileName")


fun Toolbar.adjustEditWindow() {
    (parent as ViewGroup?)?.fitsSystemWindows = true
    // The padding is cleared because the parent now handles system-window insets.
    setPadding(0, 0, 0, 0)
    // Window changes are skipped when no hosting activity is found. Adjust-resize shrinks the
    // window when the keyboard opens instead of panning it.
    findActivity()?.window?.apply {
        setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE)
        setBackgroundDrawableResource(R.color.colorPrimaryDark)
    }
}

/**
 * Odd values move one step up or down: 7 gives 8 or 6, and -3 gives -2 or -4.
 */
@JvmOverloads
fun makeEven(digit: Int, roundUp: Boolean = true) = if (digit % 2 == 0) digit else if (roundUp) digit + 1 else digit - 1

/**
 * The message and cancelability are applied in onCreate, so they take effect the first time the
 * dialog is shown.
 */
fun FragmentActivity.createProgressDialog(message: String = getString(R.string.loading), cancelable: Boolean = false): ProgressDialog = object : ProgressDialog(this) {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setMessage(message)
        setCanceledOnTouchOutside(cancelable)
        setCancelable(cancelable)
    }

    // Showing is skipped when isActive() on the owning activity returns false.
    override fun show() {
        if (this@createProgressDialog.isActive()) {
            super.show()
        }
    }
}

/**
 * This is a repeat-while-held listener: ACTION_DOWN runs block at once, then it re-posts itself
 * every intervalMills until ACTION_UP or ACTION_CANCEL. With the default 150 ms, a 500 ms press
 * runs block at 0, 150, 300 and 450 ms.
 */
@SuppressLint("ClickableViewAccessibility")
@JvmOverloads
fun View.setThrottledClickListener(intervalMills: Long = 150, block: (view: View) -> Unit) {
    val view = this@setThrottledClickListener
    val runnable = object : Runnable {
        var cancel = false
        override fun run() {
            view.playSoundEffect(SoundEffectConstants.CLICK)
            block(view)
            // cancel stops re-posting if the runnable is already running when the finger lifts.
            // The removeCallbacks just before posting keeps at most one pending repeat.
            if (!cancel) {
                view.removeCallbacks(this)
                view.postDelayed(this, intervalMills)
            }
        }
    }
    view.setOnTouchListener { _, event ->
        when (event.action) {
            MotionEvent.ACTION_DOWN -> {
                runnable.cancel = false
                view.isPressed = true
                runnable.run()
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                runnable.cancel = true
                view.isPressed = false
                view.removeCallbacks(runnable)
            }
        }
        // Consuming every event means ordinary click and long-click listeners on this view never
        // fire.
        true
    }
}

/**
 * Returns null, after reporting and releasing the retriever, when opening the source or running block
 * throws. A null from block itself is also passed through as null.
 */
fun <R> Uri.metaData(block: MediaMetadataRetriever.() -> R): R? {
    val retriever = MediaMetadataRetriever()
    try {
        retriever.setDataSource(application, this)
        return retriever.block().also {
            retriever.release()
        }
    } catch (e: Exception) {
        reportError()
        retriever.release()
        return null
    }
}

fun createColorStateList(colors: IntArray, stateList: IntArray): ColorStateList {
    // Sizes must match one to one, otherwise IllegalArgumentException is thrown.
    if (colors.size != stateList.size) throw IllegalArgumentException("必须设置颜色值,且颜色和状态的数量必须对应")
    else {
        // Each state is wrapped as a one-element set, so colors[i] applies when stateList[i]
        // matches. ColorStateList picks the first matching entry, so order matters.
        val states = Array(colors.size) { intArrayOf(stateList[it]) }
        return ColorStateList(states, colors)
    }
}

/**
 * API 26 and later have clipOutPath. Older releases get the same subtraction through
 * Region.Op.DIFFERENCE.
 */
fun Canvas.clipOutPathCompat(path: Path) {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        clipOutPath(path)
    } else {
        clipPath(path, Region.Op.DIFFERENCE)
    }
}

fun Canvas.clipOutRectCompat(rect: RectF) {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        clipOutRect(rect)
    } else {
        clipRect(rect, Region.Op.DIFFERENCE)
    }
}

fun createRoundedDrawable(@ColorInt color: Int, @Dimension(unit = Dimension.DP) radius: Float) = GradientDrawable().apply {
    setColor(color)
    // radius is given in dp and converted to pixels here.
    cornerRadius = dipToPx(radius)
}

fun FragmentActivity.runDelayedDialogTask(showDialog: Boolean = false, task: suspend CoroutineScope.() -> Unit) {
    val activity = this
    // The showDialog argument only sets whether the dialog can be cancelled.
    val delayedDialog = DelayedShow(createProgressDialog(cancelable = showDialog), 500L, 400L)
    // Shows the delayed dialog, runs task on the UI job, then hides the dialog once task returns.
    activity.uiJob {
        delayedDialog.show()
        task()
        delayedDialog.hide()
    }
}

/** Runs block on the main thread in a job that is cancelled when this owner is destroyed. */
fun LifecycleOwner.runWithCoroutine(block: suspend CoroutineScope.() -> Unit): Job = uiJob(block)

fun takeSnapshot(activity: FragmentActivity, mediaEntity: MediaEntity, positionMs: Long): Job {
    return activity.uiJob {
        val dialog = activity.createProgressDialog(cancelable = true)
        dialog.show()
        val entity = withContext(Dispatchers.IO) {
            // The timestamp has second resolution, so two snapshots in the same second get the
            // same name.
            val name = "Snapshot_" + now().formatTimeStamp()
            val output = StorageDirs.instance.createSnapshotFile(name, "jpg")
            if (!FfmpegUtil.snapshot(mediaEntity.path, output.absolutePath, positionMs)) {
                // 原生截图失败时改用 MediaMetadataRetriever 取帧
                output.delete()
                // getFrameAtTime takes microseconds, so positionMs is scaled by 1000; 2500 ms
                // becomes 2500000.
                val bitmap = mediaEntity.uri.metaData { getFrameAtTime(positionMs * 1000) }
                // The fallback counts as failed when no frame was decoded or the JPEG (quality 90)
                // could not be written. Either case yields null and a failure toast.
                val saved = bitmap?.let { saveBitmapToFile(it, output, Bitmap.CompressFormat.JPEG, 90) } ?: false
                if (!saved) {
                    logEvent("Native_Snapshot_Failure")
                    return@withContext null
                }
                logEvent("Native_Snapshot_Success")
            }
            fileToMediaEntity(output, true)
        }
        // The dialog is dismissed back on the main thread before the result activity opens or the
        // failure toast appears.
        dialog.dismiss()
        if (entity == null) {
            showOperationFailureToast()
        } else {
            MediaResultActivity.start(activity, entity, false)
        }
    }
}

@JvmOverloads
@JvmName("loadFrame")
fun ImageView.loadThumbnail(videoPath: Uri, frameTimeMicros: Long, frameOption: Int = MediaMetadataRetriever.OPTION_CLOSEST_SYNC, priority: Priority = Priority.NORMAL) {
    // frameTimeMicros is in microseconds. OPTION_CLOSEST_SYNC picks the nearest sync frame. Memory
    // and disk caching are both turned off, so each call decodes the frame again.
    val options = RequestOptions.frameOf(frameTimeMicros)
        .set(VideoDecoder.FRAME_OPTION, frameOption)
        .priority(priority)
        .skipMemoryCache(true)
        .diskCacheStrategy(DiskCacheStrategy.NONE)
    Glide.with(this).load(videoPath).apply(options).into(this)
}

fun File.uniqueFile(): File {
    val ext = extension
    var file = this
    while (file.exists()) {
        // The timestamp is appended to the current candidate name. A second collision in the same
        // second grows the name again, as in name_<stamp>_<stamp>.ext.
        file = File(file.parentFile, file.nameWithoutExtension + "_" + now().formatTimeStamp() + "." + ext)
    }
    return file
}

fun BaseQuickAdapter<*, *>.configEmptyView(host: Context) {
    val mEmptyView = TextView(host)
    mEmptyView.text = getString2(R.string.no_data)
    mEmptyView.setDrawables(top = getDrawable(R.drawable.icon_empty))
    mEmptyView.compoundDrawablePadding = dipToPxRounded(8)
    mEmptyView.textSize = 14f
    mEmptyView.setTextColor(Color.WHITE)
    setEmptyView(mEmptyView)
    // Uses centered wrap-content FrameLayout params, applied after the view is handed to the
    // adapter.
    mEmptyView.layoutParams = FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER)
}

/**
 * Multiplies in Double because of the 7.5 factor; 1920x1080 gives 15552000.
 */
fun calculateBitrate(width: Int, height: Int): Int = (width * 7.5 * height).toInt()

fun FragmentActivity.showUnsavedEditDialog(onConfirm: () -> Unit) {
    AlertDialog.Builder(this).run {
        setTitle(android.R.string.dialog_alert_title)
        setMessage(R.string.modify_hint)
        // onConfirm runs only on OK; Cancel just dismisses.
        setPositiveButton(android.R.string.ok) { _, _ -> onConfirm() }
        setNegativeButton(android.R.string.cancel, null)
        create()
    }.show()
}

fun View.fitViewToAspect(
    aspect: Float,  // 目标比例（宽/高）
    maxWidth: Int,  // 最大宽度
    maxHeight: Int  // 最大高度
): Pair<Int, Int>? {  // 返回最终的宽度和高度
    val parent = parent as? ViewGroup ?: kotlin.run {
        logDebug("ViewExtensions", "View.fitSize 控件没有父布局")
        return null
    }
    val layoutParams = this.layoutParams ?: kotlin.run {
        logDebug("ViewExtensions", "View.fitSize 控件没有布局参数对象")
        return null
    }
    // Each rejected case is logged and returns null without changing the view.
    if (aspect <= 0 || maxWidth == 0 || maxHeight == 0) {
        logDebug("ViewExtensions", "View.fitSize aspectRatio<=0或者maxWidth/maxHeight为0")
        return null
    }

    var targetWidth: Int
    var targetHeight: Int

    // 按比例尽可能填充最大宽度，同时保证高度不超过最大值
    if (1.0f * maxWidth / maxHeight > aspect) {
        // 容器的宽高比大于目标比例，按高度缩放
        targetHeight = maxHeight
        // Example: max 1920x1080 (ratio 1.78) with aspect 1.0 takes this branch, giving 1080x1080.
        targetWidth = (targetHeight * aspect).toInt()
    } else {
        // 容器的宽高比不大于目标比例，按宽度缩放
        targetWidth = maxWidth
        // Example: max 1080x1920 (ratio 0.5625) with aspect 1.78 takes this branch; 1080 / 1.78
        // truncates to 607.
        targetHeight = (targetWidth / aspect).toInt()
    }

    // The size change is animated inside the parent.
    TransitionManager.beginDelayedTransition(parent)
    // 设置新的宽度和高度
    layoutParams.width = targetWidth
    layoutParams.height = targetHeight
    // Assigning layoutParams back is what requests a new layout; mutating the fields alone would
    // not.
    this.layoutParams = layoutParams

    logDebug("ViewExtensions", "View.fitSize targetW=$targetWidth targetH=$targetHeight")
// 返回计算后的宽度和高度
    return Pair(targetWidth, targetHeight)
}

/** Stack-blurs this bitmap (see [FastBlur.blur]); null for a null bitmap or a radius below 1. */
fun Bitmap?.blur(radius: Int, canReuseInBitmap: Boolean): Bitmap? = FastBlur.blur(this, radius, canReuseInBitmap)
