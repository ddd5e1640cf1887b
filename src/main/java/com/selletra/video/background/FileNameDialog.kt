/*
 * Dialog that asks for an output file name and, when the media has a duration, an output
 * resolution and a quality. On confirm it passes the sanitized name, the chosen output size and an
 * estimated bitrate to onRename. Each resolution button shows an estimated file size, computed
 * from the duration, the scale, the source bitrate scaled by pixel count and the quality factor.
 * Any check change in either radio group recomputes those labels. Button widths are set to a third
 * of their group once the group has a width, and then the first visible resolution is checked.
 */
package com.selletra.video.background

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
import androidx.core.view.ViewCompat
import androidx.core.view.children
import androidx.core.view.isVisible
import androidx.fragment.app.FragmentActivity
import com.selletra.video.ViewIds
import com.selletra.video.ads.BannerAdController
import com.selletra.video.analytics.logEvent
import com.selletra.video.extension.eventName
import com.selletra.video.extension.formatFileSize
import com.selletra.video.extension.makeEven
import com.selletra.video.picker.MediaEntity
import com.selletra.video.picker.MediaEntityKt.fitSize
import com.selletra.video.widget.MultiLineRadioGroup
import com.selletra.videoking.R
import com.library.util.dipToPxRounded
import com.library.util.runAction
import kotlin.math.roundToInt
import kotlin.math.roundToLong

/**
 * maxResolution defaults to the longer source side, and when it is above 1080 the "original"
 * choice, whose height maps to 0, is hidden.
 */
class FileNameDialog(
    context: FragmentActivity,
    private val mediaEntity: MediaEntity,
    private val targetSize: Size,
    private val fileTitle: String = mediaEntity.simpleName,
    private val maxResolution: Int = maxOf(mediaEntity.width, mediaEntity.height),
    private val duration: Long = mediaEntity.duration,
    private val bitrate: Int = mediaEntity.totalBitrate,
    private val scale: Float = 1f,
    private val onRename: (String, Size, Int) -> Unit,
) : AlertDialog(context), RadioGroup.OnCheckedChangeListener, View.OnClickListener {

    private val screenName = context.eventName()
    /**
     * Only heights below this shorter side are offered. For example, a target of 1280x720 gives
     * 720, so 240p, 360p and 480p show, while 720p and 1080p hide because 720 > 720 is false.
     */
    private val minSide = minOf(targetSize.width, targetSize.height)

    /**
     * Returns the output size together with a bitrate that has the quality factor applied, for
     * example 0.8 times the estimate when medium is checked.
     */
    private fun getSelectedResolution(): Pair<Size, Int> {
        val checkedId = findViewById<MultiLineRadioGroup>(ViewIds.resolution_group)!!.checkedRadioButtonId
        // With no resolution checked (no duration hides the choice) the original size is used.
        val radioButton = findViewById<RadioButton>(checkedId) ?: findViewById<RadioButton>(R.id.original)!!
        val scaleHeight = getResolutionHeight(radioButton)
        val scaleResolution = Size(targetSize.width, targetSize.height)
        val targetBitrate = (estimateBitrate(radioButton) * getQualityFactor()).toInt()
        // targetSize is already in display orientation, so the rotation is not applied again.
        val outputSize = fitSize(
            scaleResolution.width,
            scaleResolution.height,
            scaleHeight,
            0
        )
            // "Original" keeps the suggested size, made even as the encoders need (16:9 of 160x120 is 213x120).
            ?: Size(makeEven(scaleResolution.width, true), makeEven(scaleResolution.height, true))
        return outputSize to targetBitrate
    }

    /**
     * Scales the source bitrate by the ratio of output pixels to source pixels. If fitSize gives
     * 640x360 for a 1920x1080 source at 8,000,000 bps, the ratio is 1/9 and the result is 888,889.
     * When fitSize returns null, the source bitrate is used unchanged.
     */
    private fun estimateBitrate(radioButton: View): Int {
        val scaleResolution = Size(targetSize.width, targetSize.height)
        val scaleHeight = getResolutionHeight(radioButton)
        // This local shadows the targetSize property, and unlike getSelectedResolution it passes
        // the media rotation to fitSize.
        val targetSize =
            fitSize(scaleResolution.width, scaleResolution.height, scaleHeight, mediaEntity.rotation)
        return if (targetSize != null) {
            val target = targetSize.width * targetSize.height * 1f
            val source = mediaEntity.width * mediaEntity.height
            val ratio = target / source
            (bitrate * ratio).roundToInt()
        } else {
            bitrate
        }
    }


    /**
     * Any other id, including the "original" button, maps to 0.
     */
    private fun getResolutionHeight(radioButton: View) = when (radioButton.id) {
        R.id.r_240p -> 240
        R.id.r_360p -> 360
        R.id.r_480p -> 480
        R.id.r_720p -> 720
        R.id.r_1080p -> 1080
        else -> 0
    }

    /**
     * With nothing checked, the factor falls to the low value of 0.6.
     */
    private fun getQualityFactor() = when (findViewById<MultiLineRadioGroup>(ViewIds.quality_group)!!.checkedRadioButtonId) {
        R.id.high -> 1f
        R.id.medium -> 0.8f
        else -> 0.6f
    }


    /**
     * Duration is in milliseconds, so dividing by 1000 gives seconds, and dividing the bits by 8
     * gives bytes. For example, 60,000 ms at scale 1 with 888,889 bps and medium quality gives
     * 888,889 × 0.8 × 60 / 8 ≈ 5,333,334 bytes.
     */
    private fun updateSizeLabels() {
        val qualityFactor = getQualityFactor()
        findViewById<MultiLineRadioGroup>(ViewIds.resolution_group)!!.children.forEach { radioButton: View ->
            if (minSide > getResolutionHeight(radioButton)
                && (maxResolution <= 1080 || getResolutionHeight(radioButton) != 0)
            ) {
                // Button widths are recomputed from the group's current width on every pass,
                // because hidden buttons were set to width 0.
                val rbWidth = findViewById<MultiLineRadioGroup>(ViewIds.resolution_group)!!.width
                radioButton.layoutParams.width = rbWidth / 3
                radioButton.isVisible = true
                val bitrate = estimateBitrate(radioButton) * qualityFactor
                val size = (duration * scale / 1000 * bitrate / 8).roundToLong().formatFileSize()
                radioButton as RadioButton
                // The button's tag holds its base label, and the estimated size goes on a second
                // line.
                val label = "${radioButton.tag}\n$size"
                radioButton.text = label
            } else {
                radioButton.layoutParams.width = 0
                radioButton.isVisible = false
            }
        }
        // The widths were changed by editing layoutParams directly, so a new layout pass is
        // requested for them to take effect.
        findViewById<MultiLineRadioGroup>(ViewIds.resolution_group)!!.requestLayout()
    }

    /**
     * show() must come first, because the content view is only set in onCreate, which show()
     * triggers; before that, these lookups return null and the !! throws.
     */
    fun showDialog() {
        show()
        findViewById<EditText>(ViewIds.file_alias)!!.setText(fileTitle)
        // With no duration, the resolution and quality rows are hidden, and getSelectedResolution
        // then falls back to the original size.
        if (duration == 0L) {
            findViewById<LinearLayout>(ViewIds.resolution)!!.isVisible = false
            findViewById<LinearLayout>(ViewIds.quality)!!.isVisible = false
        }
        BannerAdController.instance.preloadAd()
        logEvent(screenName + " Filename Dialog")
    }

    /**
     * Both the resolution group and the quality group report here, since either one changes the
     * size estimates.
     */
    override fun onCheckedChanged(group: RadioGroup, checkedId: Int) {
        updateSizeLabels()
    }

    /**
     * Cancel and confirm both dismiss the dialog, but only confirm calls onRename. A blank or
     * whitespace-only name falls back to fileTitle.
     */
    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.confirm -> {
                val fileName = findViewById<EditText>(ViewIds.file_alias)!!.text?.toString()?.trim()
                val realName = if (fileName.isNullOrBlank()) fileTitle else fileName
                val targetSize = getSelectedResolution()
                onRename(sanitizeFileName(realName), targetSize.first, targetSize.second)
            }
        }
        dismiss()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Let the file name input bring up the soft keyboard
        window?.clearFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM)
        // Only the buttons close the dialog, because a touch outside it is ignored.
        setCanceledOnTouchOutside(false)
        setContentView(R.layout.dialog_file_name)

        findViewById<TextView>(ViewIds.cancel)!!.setOnClickListener(this)
        findViewById<TextView>(ViewIds.confirm)!!.setOnClickListener(this)

        // Labels are recomputed first, since that step decides which buttons are visible. Checking
        // the first visible button then fires onCheckedChanged, which recomputes them again.
        val selectFirstAvailable: (FileNameDialog) -> Unit = {
            it.updateSizeLabels()
            val firstVisible = it.findViewById<MultiLineRadioGroup>(ViewIds.resolution_group)!!
                .children.firstOrNull { v -> v.isVisible }
            firstVisible?.let { radioButton ->
                it.findViewById<MultiLineRadioGroup>(ViewIds.resolution_group)!!.check(radioButton.id)
            }
        }

        // Media with a duration hides the title container and sets up the resolution and quality
        // choices. Media without one keeps only the name field.
        if (duration > 0L) {
            findViewById<LinearLayout>(ViewIds.file_title_container)!!.visibility = View.GONE

            findViewById<MultiLineRadioGroup>(ViewIds.resolution_group)!!.setOnCheckedChangeListener(this@FileNameDialog)
            // If the group already has a settled width, it is sized now; otherwise sizing waits
            // for its first layout.
            if (ViewCompat.isLaidOut(findViewById<MultiLineRadioGroup>(ViewIds.resolution_group)!!) && !findViewById<MultiLineRadioGroup>(ViewIds.resolution_group)!!.isLayoutRequested) {
                val width = findViewById<MultiLineRadioGroup>(ViewIds.resolution_group)!!.width
                val rbWidth = width / 3
                // Each resolution button gets 4dp of padding at the top and bottom.
                val padding = dipToPxRounded(4)
                findViewById<MultiLineRadioGroup>(ViewIds.resolution_group)!!.children.forEach {
                    it.layoutParams.width = rbWidth
                    it.setPadding(0, padding, 0, padding)
                }
                this.runAction(action = selectFirstAvailable)
            } else {
                findViewById<MultiLineRadioGroup>(ViewIds.resolution_group)!!.addOnLayoutChangeListener(object :
                    View.OnLayoutChangeListener {
                    override fun onLayoutChange(
                        v: View,
                        left: Int,
                        top: Int,
                        right: Int,
                        bottom: Int,
                        oldLeft: Int,
                        oldTop: Int,
                        oldRight: Int,
                        oldBottom: Int
                    ) {
                        // The listener removes itself before changing widths, so the layout those
                        // changes cause does not run it again.
                        v.removeOnLayoutChangeListener(this)
                        val width = findViewById<MultiLineRadioGroup>(ViewIds.resolution_group)!!.width
                        val rbWidth = width / 3
                        val padding = dipToPxRounded(4)
                        findViewById<MultiLineRadioGroup>(ViewIds.resolution_group)!!.children.forEach {
                            it.layoutParams.width = rbWidth
                            it.setPadding(0, padding, 0, padding)
                        }
                        this@FileNameDialog.runAction(action = selectFirstAvailable)
                    }
                })
            }

            // The quality group gets the same third-width sizing, but without padding or an
            // initial selection.
            findViewById<MultiLineRadioGroup>(ViewIds.quality_group)!!.setOnCheckedChangeListener(this@FileNameDialog)
            if (ViewCompat.isLaidOut(findViewById<MultiLineRadioGroup>(ViewIds.quality_group)!!) && !findViewById<MultiLineRadioGroup>(ViewIds.quality_group)!!.isLayoutRequested) {
                val width = findViewById<MultiLineRadioGroup>(ViewIds.quality_group)!!.width
                val rbWidth = width / 3
                findViewById<MultiLineRadioGroup>(ViewIds.quality_group)!!.children.forEach {
                    it.layoutParams.width = rbWidth
                }
            } else {
                findViewById<MultiLineRadioGroup>(ViewIds.quality_group)!!.addOnLayoutChangeListener(object :
                    View.OnLayoutChangeListener {
                    override fun onLayoutChange(
                        v: View,
                        left: Int,
                        top: Int,
                        right: Int,
                        bottom: Int,
                        oldLeft: Int,
                        oldTop: Int,
                        oldRight: Int,
                        oldBottom: Int
                    ) {
                        v.removeOnLayoutChangeListener(this)
                        val width = findViewById<MultiLineRadioGroup>(ViewIds.quality_group)!!.width
                        val rbWidth = width / 3
                        findViewById<MultiLineRadioGroup>(ViewIds.quality_group)!!.children.forEach {
                            it.layoutParams.width = rbWidth
                        }
                    }
                })
            }


        }
    }

    companion object {
        /**
         * This matches runs of backslash, slash, quote, colon, asterisk, question mark, pipe and
         * angle brackets, and each run becomes a single underscore.
         */
        private val illegalCharsPattern = Regex("[\\\\/\":*?|<>]+")
        /**
         * Each run of illegal characters becomes a single underscore, so "a//b:c" becomes "a_b_c".
         * A result longer than 100 characters keeps its first 50 and last 50 characters joined by
         * "...", so a 120-character name becomes 103 characters.
         */
        fun sanitizeFileName(fileName: String): String {
            val cleanFileName = illegalCharsPattern.replace(fileName, "_")
            return if (cleanFileName.length > 100) {
                cleanFileName.substring(0, 50) + "..." + cleanFileName.substring(cleanFileName.length - 50)
            } else {
                cleanFileName
            }
        }
    }

}
