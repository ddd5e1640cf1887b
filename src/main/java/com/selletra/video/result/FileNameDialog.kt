/*
 * Asks for a name for an output file and, when a duration is known, a target resolution and
 * quality, labelling each resolution choice with an estimated file size. showDialog calls show,
 * which runs onCreate to inflate the layout and wire the listeners, then fills in the name. Any
 * change in either radio group recomputes every size label from the media's bitrates, the duration
 * and the scale. On confirm the name is cleaned, the chosen size and bitrate are derived, and
 * onRename receives them before the dialog closes.
 */
package com.selletra.video.result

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
import com.selletra.video.ads.BannerAdController
import com.selletra.video.analytics.logEventDefault
import com.selletra.video.extension.eventName
import com.selletra.video.extension.formatFileSize
import com.selletra.video.picker.MediaEntity
import com.selletra.video.picker.MediaEntityKt.entityFitSize
import com.selletra.video.picker.MediaEntityKt.estimateBitRateForSize
import com.selletra.video.widget.MultiLineRadioGroup
import com.selletra.videoking.R
import com.library.util.dipToPxRounded
import com.library.util.execute
import com.library.util.logDebug
import kotlin.math.min
import kotlin.math.roundToLong

/**
 * 输入文件名对话框, 如有预估大小会在分辨率改变时更新文件大小
 *
 * @param fileTitle 预填文件名
 * @param duration 用于预估大小的时长
 * @param onRename 点击确定后回调 [newName] [resolution] [videoBitrate]
 */
class FileNameDialog @JvmOverloads constructor(
    context: FragmentActivity,
    private val media: MediaEntity,
    private val fileTitle: String = media.simpleName,
    private val duration: Long = media.duration,
    private val scale: Float = 1f,
    private val onRename: (newName: String, resolution: Size?, videoBitrate: Int) -> Unit,
) : AlertDialog(context), View.OnClickListener, RadioGroup.OnCheckedChangeListener {
    /**
     * Prefixes the analytics event name logged when the dialog is shown.
     */
    private val sourceTag = context.eventName()
    /**
     * The source's shorter side. Resolution choices at or above it are hidden: for a 1280x720
     * source this is 720, so only 240p, 360p and 480p stay visible.
     */
    private val defaultSize = min(media.width, media.height)

    /**
     * Returns (null, 0) when there is no duration or no resolution is checked. Otherwise the
     * fitted size is returned with the estimated bitrate scaled by quality, e.g. 2,000,000 × 0.8 =
     * 1,600,000.
     */
    private fun resolveSelection(): Pair<Size?, Int> {
        if (duration <= 0) {
            return null to 0
        }
        val checkedRadioButton =
            findViewById<RadioButton>(
                findViewById<MultiLineRadioGroup>(R.id.resolution_group)!!.checkedRadioButtonId
            ) ?: return null to 0
        val resolution = parseResolution(checkedRadioButton)
        val videoBitrate = bitrateFor(checkedRadioButton) * qualityFactor()
        return entityFitSize(media, resolution) to videoBitrate.toInt()
    }

    /**
     * Maps a resolution radio button's id to its target short side; an unknown id gives 0.
     */
    private fun parseResolution(view: View): Int {
        return when (view.id) {
            R.id.r_240p -> 240
            R.id.r_360p -> 360
            R.id.r_480p -> 480
            R.id.r_720p -> 720
            R.id.r_1080p -> 1080
            else -> 0
        }
    }

    /**
     * Medium and high map to 0.8 and 1; any other id, including no checked button, gives 0.6.
     */
    private fun qualityFactor(): Float {
        return when (findViewById<MultiLineRadioGroup>(R.id.quality_group)!!.checkedRadioButtonId) {
            R.id.medium -> 0.8f
            R.id.high -> 1f
            else -> 0.6f
        }
    }

    /**
     * Estimates the video bitrate at the fitted size for that button; if no fitted size comes
     * back, the source's own bitrate is used.
     */
    private fun bitrateFor(view: View): Int = entityFitSize(media, parseResolution(view))?.let {
        estimateBitRateForSize(media, it.width, it.height, media.videoBitrate)
    } ?: media.videoBitrate

    /**
     * Hidden buttons get zero width; visible ones get a third of the group's width, so three fit
     * per row.
     */
    private fun refreshSizes() {
        findViewById<MultiLineRadioGroup>(R.id.resolution_group)!!.children.forEach {
            val videoBitrate = bitrateFor(it)
            logDebug("FileNameDialog", "defaultSize=$defaultSize videoBitrate=$videoBitrate")
            if (defaultSize <= parseResolution(it)) {
                it.layoutParams.width = 0
                it.visibility = View.GONE
                return@forEach
            }
            it.layoutParams.width = findViewById<MultiLineRadioGroup>(R.id.resolution_group)!!.width / 3
            it.visibility = View.VISIBLE
            // The audio bitrate is added unscaled, so quality affects only the video part of the
            // estimate.
            val totalBitrate = videoBitrate * qualityFactor() + media.audioBitrate
            // Example: duration 60000, scale 1 and a total of 1,000,000 give 60000 / 1000 ×
            // 1,000,000 / 8 = 7,500,000 before formatting.
            val size = duration * scale / 1000 * totalBitrate / 8
            // The button's tag is its label, shown above the size.
            val taggedText = "${it.tag}\n${size.roundToLong().formatFileSize()}"
            (it as RadioButton).text = taggedText
        }
        // Requests a new layout because button widths and visibility changed after the last pass.
        findViewById<MultiLineRadioGroup>(R.id.resolution_group)!!.requestLayout()
    }

    @JvmOverloads
    fun showDialog(loadAd: Boolean = true) {
        // show must run first, since it triggers onCreate and the views looked up below exist only
        // after that.
        super.show()
        findViewById<EditText>(R.id.file_alias)!!.setText(fileTitle)
        // With no duration there is nothing to estimate, so the resolution and quality sections
        // are hidden.
        if (duration == 0L) {
            findViewById<LinearLayout>(R.id.resolution)!!.visibility = View.GONE
            findViewById<LinearLayout>(R.id.quality)!!.visibility = View.GONE
        }
        if (loadAd) {
            BannerAdController.preloadAd()
        }
        logEventDefault("$sourceTag Filename Dialog")
    }

    /**
     * Reached from both groups, because quality changes every size label too.
     */
    override fun onCheckedChanged(group: RadioGroup?, checkedId: Int) {
        refreshSizes()
    }

    /**
     * Cancel and confirm both dismiss; only confirm reports a result. A blank or empty entry falls
     * back to fileTitle.
     */
    override fun onClick(v: View?) {
        if (v?.id == R.id.confirm) {
            val input = findViewById<EditText>(R.id.file_alias)!!.text?.toString()?.trim()
                .takeIf { it.isNullOrBlank().not() } ?: fileTitle
            val (resolution, videoBitrate) = resolveSelection()
            onRename(sanitizeFileName(input), resolution, videoBitrate)
        }
        dismiss()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val window = window
        // Clearing this flag lets the dialog's text field bring up the soft keyboard.
        window?.clearFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM)
        setCanceledOnTouchOutside(false)
        setContentView(R.layout.dialog_file_name)
        findViewById<TextView>(R.id.cancel)!!.setOnClickListener(this)
        findViewById<TextView>(R.id.confirm)!!.setOnClickListener(this)

        // Width-dependent setup needs the group's measured width, so it waits for the first layout
        // when the group has not been laid out yet. The listener removes itself so it runs only
        // once.
        if (duration > 0) {
            findViewById<LinearLayout>(R.id.file_title_container)!!.visibility = View.GONE
            findViewById<MultiLineRadioGroup>(R.id.resolution_group)!!
                .setOnCheckedChangeListener(this@FileNameDialog)
            findViewById<MultiLineRadioGroup>(R.id.resolution_group)!!.run {
                if (!isLaidOut || isLayoutRequested) {
                    addOnLayoutChangeListener(object : View.OnLayoutChangeListener {
                        override fun onLayoutChange(
                            v: View, left: Int, top: Int, right: Int, bottom: Int,
                            oldLeft: Int, oldTop: Int, oldRight: Int, oldBottom: Int,
                        ) {
                            v.removeOnLayoutChangeListener(this)
                            val width = v.width / 3
                            val padding = dipToPxRounded(4)
                            this@FileNameDialog.findViewById<MultiLineRadioGroup>(R.id.resolution_group)!!.children.forEach {
                                it.layoutParams.width = width
                                it.setPadding(0, padding, 0, padding)
                            }
                            this@FileNameDialog.execute { refreshSizes() }
                        }
                    })
                } else {
                    val width = width / 3
                    val padding = dipToPxRounded(4)
                    this@FileNameDialog.findViewById<MultiLineRadioGroup>(R.id.resolution_group)!!.children.forEach {
                        it.layoutParams.width = width
                        it.setPadding(0, padding, 0, padding)
                    }
                    this@FileNameDialog.execute { refreshSizes() }
                }
            }
            findViewById<MultiLineRadioGroup>(R.id.quality_group)!!
                .setOnCheckedChangeListener(this@FileNameDialog)
            // Same width setup as the resolution group, without padding and without a size
            // refresh.
            findViewById<MultiLineRadioGroup>(R.id.quality_group)!!.run {
                if (!isLaidOut || isLayoutRequested) {
                    addOnLayoutChangeListener(object : View.OnLayoutChangeListener {
                        override fun onLayoutChange(
                            v: View, left: Int, top: Int, right: Int, bottom: Int,
                            oldLeft: Int, oldTop: Int, oldRight: Int, oldBottom: Int,
                        ) {
                            v.removeOnLayoutChangeListener(this)
                            val width = v.width / 3
                            this@FileNameDialog.findViewById<MultiLineRadioGroup>(R.id.quality_group)!!.children.forEach {
                                it.layoutParams.width = width
                            }
                        }
                    })
                } else {
                    val width = width / 3
                    this@FileNameDialog.findViewById<MultiLineRadioGroup>(R.id.quality_group)!!.children.forEach {
                        it.layoutParams.width = width
                    }
                }
            }
        }
    }

    companion object {
        /**
         * Matches runs of characters not allowed in file names; each run becomes a single
         * underscore, so "a<>b" becomes "a_b".
         */
        private val invalidChars = Regex("[\\\\/\":*?|<>]+")

        /**
         * Names longer than 100 characters keep their first and last 50 characters around "...": a
         * 120-character name keeps 0–50 and 70–120, giving 103 characters.
         */
        fun sanitizeFileName(fileName: String): String {
            val name = invalidChars.replace(fileName, "_").let {
                val length = it.length
                if (length > 100) {
                    val startIndex = 50
                    val endIndex = length - 50
                    it.substring(0, startIndex) + "..." + it.substring(endIndex)
                } else {
                    it
                }
            }
            return name
        }
    }

}
