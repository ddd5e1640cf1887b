/*
 * Shows a dialog for naming an output video and, when a duration is known, picking a resolution
 * and quality, each resolution button labelled with an estimated file size. `onCreate` inflates
 * the layout and wires the two radio groups, and `display` must be used to open it because it
 * fills the name field and hides the option rows for zero-duration input. Any checked change in
 * either group recalculates all labels through `updateButtonLabels`, which reads `bitrateFor` and
 * `getQualityMultiplier`. On confirm, the sanitized name and the chosen size/bitrate pair go to
 * `onRename`, and every click closes the dialog.
 */
package com.selletra.video.merger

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
import androidx.core.view.isGone
import androidx.core.view.isVisible
import androidx.fragment.app.FragmentActivity
import com.selletra.video.ads.BannerAdController
import com.selletra.video.analytics.logEventDefault
import com.selletra.video.extension.eventName
import com.selletra.video.extension.formatFileSize
import com.selletra.video.widget.MultiLineRadioGroup
import com.selletra.videoking.R
import com.library.util.dipToPxRounded
import com.library.util.runOnMain
import kotlin.math.roundToLong

/**
 * A `durationMs` of 0 (the default) makes this a name-only dialog. `speedFactor` scales the
 * duration in the size estimate, and `includeAudio` adds a fixed audio bitrate to that estimate.
 */
class FileNameDialog(
    context: FragmentActivity,
    private val fileTitle: String,
    private val durationMs: Long = 0L,
    private val originalBitrate: Int,
    private val includeAudio: Boolean = true,
    private val speedFactor: Float = 1f,
    private val onRename: (String, Pair<Size, Int>?) -> Unit
) : AlertDialog(context), View.OnClickListener, RadioGroup.OnCheckedChangeListener {

    /**
     * Prefix for the analytics event logged in `display`.
     */
    private val sourceLabel = context.eventName()

    /**
     * Returns null when there is no positive duration or no checked button. Otherwise it pairs the
     * option's size with its bitrate scaled by quality, e.g. 1080p at medium gives 8,500,000 × 0.8
     * = 6,800,000. The audio bitrate shown in the labels is not included.
     */
    private fun getSelectedResolution(): Pair<Size, Int>? {
        if (durationMs <= 0) return null
        val resolutionGroup = findViewById<MultiLineRadioGroup>(R.id.resolution_group)!!
        val selected = resolutionGroup.checkedRadioButtonId.let { findViewById<RadioButton>(it) } ?: return null
        return sizeFor(selected) to (bitrateFor(selected) * getQualityMultiplier()).toInt()
    }

    // Fixed bitrate for each resolution option (in bps)
    private fun bitrateFor(item: View): Int = when (item.id) {
        // Values are in thousands and multiplied by 1000 at the end. The `else` branch rounds
        // `originalBitrate` down to whole thousands, e.g. 2,345,678 → 2,345,000.
        R.id.r_240p -> 900
        R.id.r_360p -> 1200
        R.id.r_480p -> 2200
        R.id.r_720p -> 4000
        R.id.r_1080p -> 8500
        else -> originalBitrate / 1000
    } * 1000

    // Approximate output resolution for each resolution option
    private fun sizeFor(item: View): Size = when (item.id) {
        // Any id not listed, including the hidden original option, yields a placeholder 1×1 size.
        R.id.r_240p -> Size(352, 240)
        R.id.r_360p -> Size(480, 360)
        R.id.r_480p -> Size(640, 480)
        R.id.r_720p -> Size(1280, 720)
        R.id.r_1080p -> Size(1920, 1080)
        else -> Size(1, 1)
    }

    // Quality multiplier based on selected quality option
    private fun getQualityMultiplier(): Float {
        // With no button checked the id is -1, which falls to the 0.6 branch.
        val qualityId = findViewById<MultiLineRadioGroup>(R.id.quality_group)!!.checkedRadioButtonId
        return when (qualityId) {
            R.id.high -> 1.0f
            R.id.medium -> 0.8f
            else -> 0.6f
        }
    }

    /**
     * Recomputes the estimated output file size shown on each resolution button.
     */
    private fun updateButtonLabels() {
        val multiplier = getQualityMultiplier()
        findViewById<MultiLineRadioGroup>(R.id.resolution_group)!!.children.forEach {
            // The original-resolution option is always hidden
            if (it.id == R.id.original) {
                // Zero width plus gone keeps it from taking space in the row.
                it.layoutParams.width = 0
                it.isGone = true
                return@forEach
            }
            // Each visible button gets a third of the group's width. This is 0 if the group has
            // not been measured yet, which is why `onCreate` defers the first call until layout.
            it.layoutParams.width = findViewById<MultiLineRadioGroup>(R.id.resolution_group)!!.width / 3
            it.isVisible = true
            val adjustedBitrate = bitrateFor(it) * multiplier
            val bitrate = adjustedBitrate + (if (includeAudio) 128000 else 0) // Add audio bitrate if present
            // Estimated bytes: seconds * bits per second / 8
            val size = (durationMs * speedFactor / 1000 * bitrate / 8).roundToLong()
            (it as RadioButton).text = "${it.tag}\n${size.formatFileSize()}"
        }
        // Re-lays out the group so the width changes made above take effect.
        findViewById<MultiLineRadioGroup>(R.id.resolution_group)!!.requestLayout()
    }

    /**
     * `super.show()` must come first: it runs `onCreate` and sets the content view, so the
     * `findViewById` calls after it would fail before that.
     */
    fun display() {
        super.show()
        findViewById<EditText>(R.id.file_alias)!!.setText(fileTitle)
        // Only an exact 0 hides the option rows here, while `onCreate` and `getSelectedResolution`
        // test for a positive duration.
        if (durationMs == 0L) {
            findViewById<LinearLayout>(R.id.resolution)!!.isGone = true
            findViewById<LinearLayout>(R.id.quality)!!.isGone = true
        }
        BannerAdController.instance.preloadAd()
        logEventDefault("$sourceLabel Filename Dialog")
    }

    override fun onCheckedChanged(group: RadioGroup?, checkedId: Int) {
        updateButtonLabels()
    }

    /**
     * Confirm passes the trimmed, sanitized name to `onRename`, falling back to `fileTitle` when
     * the field is missing or blank.
     */
    override fun onClick(v: View?) {
        if (v?.id == R.id.confirm) {
            onRename(
                sanitizeFileName(
                    findViewById<EditText>(R.id.file_alias)?.text?.toString()?.trim()
                        ?.ifBlank { fileTitle } ?: fileTitle
                ), getSelectedResolution()
            )
        }
        // Runs for cancel as well as confirm, so either button closes the dialog.
        dismiss()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Clearing this flag lets the soft keyboard appear for the name field inside the
        // `AlertDialog`.
        window?.clearFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM)
        setCanceledOnTouchOutside(false)
        setContentView(R.layout.dialog_file_name)

        findViewById<TextView>(R.id.cancel)!!.setOnClickListener(this)
        findViewById<TextView>(R.id.confirm)!!.setOnClickListener(this)
        // With a duration, the title row is hidden and the resolution and quality groups are
        // configured.
        if (durationMs > 0) {
            findViewById<LinearLayout>(R.id.file_title_container)!!.isGone = true
            // Checked before the listener is attached, so this default selection does not trigger
            // `updateButtonLabels` before widths are known.
            findViewById<MultiLineRadioGroup>(R.id.resolution_group)!!.check(R.id.r_1080p)
            findViewById<MultiLineRadioGroup>(R.id.resolution_group)!!.setOnCheckedChangeListener(this)

            // Update widths when layout is ready
            findViewById<MultiLineRadioGroup>(R.id.resolution_group)!!.run {
                // If the group is already measured, it sizes the buttons now. Otherwise it waits
                // for the first layout pass, when `width` is valid.
                if (ViewCompat.isLaidOut(this) && !isLayoutRequested) {
                    val subWidth = width / 3
                    val padding = dipToPxRounded(4)
                    children.forEach {
                        it.layoutParams.width = subWidth
                        it.setPadding(0, padding, 0, padding)
                    }
                    this@FileNameDialog.runOnMain { updateButtonLabels() }
                } else {
                    addOnLayoutChangeListener(object : View.OnLayoutChangeListener {
                        override fun onLayoutChange(
                            v: View, left: Int, top: Int, right: Int, bottom: Int,
                            oldLeft: Int, oldTop: Int, oldRight: Int, oldBottom: Int
                        ) {
                            // Unregisters at once so the sizing runs a single time.
                            removeOnLayoutChangeListener(this)
                            val subWidth = width / 3
                            val padding = dipToPxRounded(4)
                            children.forEach {
                                it.layoutParams.width = subWidth
                                it.setPadding(0, padding, 0, padding)
                            }
                            this@FileNameDialog.runOnMain { updateButtonLabels() }
                        }
                    })
                }
            }

            findViewById<MultiLineRadioGroup>(R.id.quality_group)!!.setOnCheckedChangeListener(this)

            // Update quality widths when layout is ready
            findViewById<MultiLineRadioGroup>(R.id.quality_group)!!.run {
                // Same deferred third-width sizing as above, but without padding or label updates,
                // since the quality buttons show no size estimate.
                if (ViewCompat.isLaidOut(this) && !isLayoutRequested) {
                    val subWidth = width / 3
                    children.forEach {
                        it.layoutParams.width = subWidth
                    }
                } else {
                    addOnLayoutChangeListener(object : View.OnLayoutChangeListener {
                        override fun onLayoutChange(
                            v: View, left: Int, top: Int, right: Int, bottom: Int,
                            oldLeft: Int, oldTop: Int, oldRight: Int, oldBottom: Int
                        ) {
                            removeOnLayoutChangeListener(this)
                            val subWidth = width / 3
                            children.forEach {
                                it.layoutParams.width = subWidth
                            }
                        }
                    })
                }
            }
        }
    }

    companion object {
        private val ILLEGAL_CHARS_PATTERN = """[\\/":*?|<>]+""".toRegex()

        /**
         * Each run of illegal characters becomes one underscore, e.g. `a//b:c` → `a_b_c`. Names
         * over 100 characters keep the first and last 50 around `...`, so 150 characters become
         * 103.
         */
        fun sanitizeFileName(fileName: String): String {
            var name = fileName.replace(ILLEGAL_CHARS_PATTERN, "_")

            // 限制文件名称的字符数
            val len = name.length
            if (len > 100) {
                val start = name.substring(0, 50)
                val end = name.substring(len - 50)

                name = start + "..." + end
            }
            return name
        }
    }
}
