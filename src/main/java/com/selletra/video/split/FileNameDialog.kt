/*
 * Shows a dialog that asks for a file name for the split clips. When the source has a positive
 * duration, it also offers an output resolution and a quality level, and each resolution button
 * shows an estimated size per clip. Changes in either radio group call updateSizeLabels. The
 * labels and getOutputSpec both use getEstimatedSize and qualityFactor, so the size shown matches
 * the bitrate handed out. onCreate must inflate the layout before any view lookup. Confirm trims
 * the name, falls back to fileTitle, sanitizes it and passes it to onRename with the output spec;
 * any click then dismisses.
 */
package com.selletra.video.split

import android.os.Bundle
import android.util.Size
import android.view.View
import android.view.WindowManager
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.core.view.children
import androidx.fragment.app.FragmentActivity
import com.selletra.video.ViewIds
import com.selletra.video.ads.BannerAdController
import com.selletra.video.analytics.logEventWithData
import com.selletra.video.extension.eventName
import com.selletra.video.extension.formatFileSize
import com.selletra.video.picker.MediaEntity
import com.selletra.video.picker.MediaEntityKt.entityFitSize
import com.selletra.video.picker.MediaEntityKt.estimateBitRateForSize
import com.selletra.video.widget.MultiLineRadioGroup
import com.selletra.videoking.R
import com.library.util.dipToPxRounded
import com.library.util.postOnMainThread
import kotlin.math.roundToLong

class FileNameDialog(
    context: FragmentActivity,
    private val mediaEntity: MediaEntity,
    private val clipCount: Int,
    private val fileTitle: String = mediaEntity.simpleName,
    private val durationMs: Long = mediaEntity.duration,
    private val speed: Float = 1f,
    private val onRename: (fileName: String, outSize: Size?, bitrate: Int, lossless: Boolean) -> Unit
) : AlertDialog(context), View.OnClickListener, RadioGroup.OnCheckedChangeListener {

    // 屏幕名称，用于事件名
    private val screenTag = context.eventName()

    /**
     * A resolution button is hidden when this shorter source side is at or below its target, so
     * only smaller outputs are offered. For example, a 720x1280 source hides the 720 and 1080
     * buttons.
     */
    private val minSide = minOf(mediaEntity.width, mediaEntity.height)

    // 估算指定分辨率下的视频码率
    private fun getEstimatedSize(v: View) = run {
        val res = getResolutionOf(v)
        entityFitSize(mediaEntity, res)?.let {
            estimateBitRateForSize(
                mediaEntity, it.width, it.height, mediaEntity.videoBitrate
            )
        } ?: mediaEntity.videoBitrate
    }

    /**
     * Any view whose id is not one of the five listed gives 0, which getOutputSpec treats as the
     * source resolution.
     */
    private fun getResolutionOf(v: View) = when (v.id) {
        R.id.r_240p -> 240
        R.id.r_360p -> 360
        R.id.r_480p -> 480
        R.id.r_720p -> 720
        R.id.r_1080p -> 1080
        else -> 0
    }

    /**
     * Read fresh from the checked button on every access. With no button checked, the factor is
     * .6.
     */
    private val qualityFactor: Float
        get() {
            val checkedId = findViewById<MultiLineRadioGroup>(ViewIds.quality_group)!!.checkedRadioButtonId
            return when (checkedId) { // 码率系数
                R.id.high -> 1f
                R.id.medium -> .8f
                else -> .6f
            }
        }

    /**
     * Must run after the group has a width, since visible buttons get a third of it. With width 0
     * they would collapse.
     */
    private fun updateSizeLabels() {
        val group = findViewById<MultiLineRadioGroup>(ViewIds.resolution_group)!!
        group.children.forEach {
            val w = getEstimatedSize(it)
            // With the else branch of getResolutionOf, a button mapped to 0 stays visible unless
            // minSide is also 0.
            if (minSide <= getResolutionOf(it)) {
                // 最小边比当前设置的宽、或高都小，说明无法拉伸。
                it.layoutParams.width = 0
                it.visibility = View.GONE
            } else {
                it.layoutParams.width = group.width / 3
                it.visibility = View.VISIBLE
                // 估算最佳bitrate
                val totalVideoBitRate = w * qualityFactor
                // The file size is duration in seconds × (video + audio bitrate) / 8, split across
                // clips. For example, 60000 ms at speed 1 with 2,000,000 × .8 + 128,000 gives 60 ×
                // 1,728,000 / 8 = 12,960,000 bytes. With 3 clips that is 4,320,000 bytes, which is
                // then formatted.
                val word = "${
                    ((durationMs * speed / 1000 * (totalVideoBitRate + mediaEntity.audioBitrate) / 8) / clipCount).roundToLong()
                        .formatFileSize()
                }"
                (it as RadioButton).text = "${it.tag}\n$word"
            }
        }
        // Width changes made through layoutParams take effect only after this layout request.
        group.requestLayout()
    }


    /**
     * Shared by both groups, so a change in quality also refreshes the resolution labels.
     */
    override fun onCheckedChanged(group: RadioGroup?, checkedId: Int) {
        updateSizeLabels()
    }

    override fun onClick(v: View?) {
        if (v?.id == R.id.confirm) {
            // Null or blank input falls back to fileTitle before sanitizing.
            var value = findViewById<EditText>(ViewIds.file_alias)!!.text?.toString()?.trim()
            if (value.isNullOrBlank()) value = fileTitle
            val (outSize, bitrate, lossless) = getOutputSpec()
            onRename(sanitizeFileName(value), outSize, bitrate, lossless)
        }
        dismiss()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // An AlertDialog sets this flag by default, which keeps the soft keyboard from showing for
        // the name field.
        window?.clearFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM)
        setCanceledOnTouchOutside(false)
        setContentView(R.layout.dialog_file_name)
        findViewById<TextView>(ViewIds.description)!!.setText(R.string.each_clip)
        findViewById<TextView>(ViewIds.cancel)!!.setOnClickListener(this)
        findViewById<TextView>(ViewIds.confirm)!!.setOnClickListener(this)
        // The name row is hidden here, while showDialog shows the resolution and quality rows
        // unless the duration is exactly 0.
        if (durationMs > 0L) {
            findViewById<LinearLayout>(ViewIds.file_title_container)!!.visibility = View.GONE
            findViewById<MultiLineRadioGroup>(ViewIds.resolution_group)!!.setOnCheckedChangeListener(this)
            findViewById<MultiLineRadioGroup>(ViewIds.resolution_group)!!.apply {
                // If a valid layout already exists, the width is usable now. Otherwise the same
                // sizing runs on the first layout change, and the listener removes itself so it
                // runs only once.
                if (isLaidOut && !isLayoutRequested) {
                    val width = width / 3
                    val padding = dipToPxRounded(4)
                    children.forEach {
                        it.layoutParams.width = width
                        it.setPadding(0, padding, 0, padding)
                    }
                    // Posted so that updateSizeLabels runs after the new button widths are
                    // applied.
                    this@FileNameDialog.postOnMainThread { updateSizeLabels() }
                } else {
                    addOnLayoutChangeListener(object : View.OnLayoutChangeListener {
                        override fun onLayoutChange(
                            v: View, left: Int, top: Int, right: Int, bottom: Int,
                            oldLeft: Int, oldTop: Int, oldRight: Int, oldBottom: Int
                        ) {
                            v.removeOnLayoutChangeListener(this)
                            val width = v.width / 3
                            val padding = dipToPxRounded(4)
                            children.forEach {
                                it.layoutParams.width = width
                                it.setPadding(0, padding, 0, padding)
                            }
                            this@FileNameDialog.postOnMainThread { updateSizeLabels() }
                        }
                    })
                }
            }
            // The quality group only gets its button widths set. Its labels never change.
            findViewById<MultiLineRadioGroup>(ViewIds.quality_group)!!.setOnCheckedChangeListener(this)
            findViewById<MultiLineRadioGroup>(ViewIds.quality_group)!!.apply {
                if (isLaidOut && !isLayoutRequested) {
                    val width = width / 3
                    children.forEach {
                        it.layoutParams.width = width
                    }
                } else {
                    addOnLayoutChangeListener(object : View.OnLayoutChangeListener {
                        override fun onLayoutChange(
                            v: View, left: Int, top: Int, right: Int, bottom: Int,
                            oldLeft: Int, oldTop: Int, oldRight: Int, oldBottom: Int
                        ) {
                            v.removeOnLayoutChangeListener(this)
                            val width = v.width / 3

                            children.forEach {
                                it.layoutParams.width = width
                            }
                        }
                    })
                }
            }
        }

    }

    /**
     * Returns null, 0 and false when there is no positive duration or no checked resolution. The
     * bitrate is truncated by toInt after applying the quality factor.
     */
    private fun getOutputSpec(): Triple<Size?, Int, Boolean> {
        if (durationMs <= 0L) return Triple(null, 0, false)
        val idOfSelectedResolution =
            findViewById<MultiLineRadioGroup>(ViewIds.resolution_group)!!.checkedRadioButtonId
        val selectedResolutionView = findViewById<RadioButton>(idOfSelectedResolution)
            ?: return Triple(null, 0, false)
        return getResolutionOf(selectedResolutionView).run {
            // 根据选择的分辨率，获取输出尺寸和对应的bitrate
            Triple(
                entityFitSize(mediaEntity, this), // 输出尺寸
                // 视频输出码率，已乘质量系数
                (getEstimatedSize(selectedResolutionView) * qualityFactor).toInt(),
                // 原分辨率、最高质量且源文件为 mp4
                this == 0 && qualityFactor == 1f && mediaEntity.path.endsWith("mp4", true)
            )
        }

    }

    /**
     * super.show triggers onCreate first, so the views looked up below already exist. The alias
     * text is set after that inflation.
     */
    fun showDialog(preloadBanner: Boolean = true) {
        super.show()
        findViewById<EditText>(ViewIds.file_alias)!!.setText(fileTitle)
        if (durationMs == 0L) {
            findViewById<LinearLayout>(ViewIds.resolution)!!.visibility = View.GONE
            findViewById<LinearLayout>(ViewIds.quality)!!.visibility = View.GONE
        }
        if (preloadBanner) BannerAdController.instance.preloadAd()
        logEventWithData("$screenTag Filename Dialog")
    }

    companion object {
        /**
         * Runs of path separators, quotes, colon, asterisk, question mark, pipe and angle brackets
         * each collapse to one underscore.
         */
        private val illegalCharsPattern = "[\\\\/\":*?|<>]+".toRegex()

        /**
         * A run of forbidden characters becomes one underscore, so "a//b" becomes "a_b". A result
         * longer than 100 characters keeps its first and last 50 characters around "...", giving
         * 103 characters.
         */
        fun sanitizeFileName(fileName: String): String {
            return fileName.replace(illegalCharsPattern, "_").run {
                val length = this.length
                if (length > 100) {
                    val start = substring(0, 50)
                    val end = substring(length - 50)
                    "$start...$end"
                } else this
            }
        }
    }
}
