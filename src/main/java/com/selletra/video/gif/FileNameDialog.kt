/*
 * Shows a rename dialog for a video export and, on confirm, hands the cleaned name plus optional
 * export settings to the onRename callback. showDialog is the entry point: show() runs onCreate,
 * which builds the layout, trims the resolution choices to maxResolution, picks a default and
 * sizes the option rows. Only after that is the alias field filled with fileTitle. A click on
 * either button dismisses the dialog; confirm first reads the field, falls back to fileTitle when
 * it is blank, passes the name through sanitize, and adds a resolution and frame-rate pair from
 * selectedSettings when durationMs is positive.
 */
package com.selletra.video.gif

import android.os.Bundle
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.core.view.ViewCompat
import androidx.core.view.children
import androidx.fragment.app.FragmentActivity
import com.selletra.video.ads.BannerAdController
import com.selletra.video.analytics.logEvent
import com.selletra.video.extension.eventName
import com.selletra.video.widget.MultiLineRadioGroup
import com.selletra.videoking.R
import com.library.util.dipToPxRounded

internal class FileNameDialog(
    context: FragmentActivity,
    private val fileTitle: String,
    private val maxResolution: Int,
    private val durationMs: Long,
    private val onRename: (name: String, settings: Pair<Int, Int>?) -> Unit
) :
    AlertDialog(context), View.OnClickListener {

    companion object {

        /**
         * Backslash, slash, quote, colon, asterisk, question mark, pipe and angle brackets are each
         * replaced; a run of them collapses into one underscore.
         */
        private val illegalChars = Regex("""[\\/":*?|<>]+""")

        /**
         * A name longer than 100 characters after replacement keeps its first and last 50
         * characters joined by "...", giving 103 characters; a 120-character name keeps indexes 0
         * to 49 and 70 to 119.
         */
        fun sanitize(fileName: String) =
            illegalChars.replace(fileName, "_").let {
                if (it.length > 100) it.substring(0, 50) + "..." + it.substring(it.length - 50) else it
            }
    }

    /**
     * Prefix for the analytics event logged in showDialog.
     */
    private val analyticsPrefix = context.eventName()

    fun showDialog() {
        // show() creates the dialog and runs onCreate, so the alias field can only be looked up
        // after this call.
        show()
        findViewById<EditText>(R.id.file_alias)!!.setText(fileTitle)
        BannerAdController.instance.preloadAd()
        logEvent("$analyticsPrefix Filename Dialog")
    }

    override fun onClick(v: View?) {
        // The only other view with this listener is cancel, which just dismisses the dialog.
        if (v?.id == R.id.confirm) {
            val newFileName = findViewById<EditText>(R.id.file_alias)!!
                .text?.toString()?.trim().let {
                    // A blank or whitespace-only entry falls back to fileTitle, which is then
                    // sanitized like a typed name.
                    if (it.isNullOrBlank()) fileTitle else it!!
                }
            onRename(sanitize(newFileName), selectedSettings())
        }
        dismiss()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setCanceledOnTouchOutside(false)

        setContentView(R.layout.dialog_file_name)

        findViewById<TextView>(R.id.cancel)!!.setOnClickListener(this)
        findViewById<TextView>(R.id.confirm)!!.setOnClickListener(this)

        findViewById<LinearLayout>(R.id.file_title_container)!!.apply {
            visibility = View.GONE
        }

        // video specific settings
        // A copy of the children is walked, so removing one does not skip the next.
        findViewById<MultiLineRadioGroup>(R.id.resolution_group)!!.children.toList().forEach {
            // Ids that resolutionOf does not know map to maxResolution itself, so they are never
            // removed; with maxResolution 720, only the 1080p option goes.
            if (resolutionOf(it) > maxResolution) {
                findViewById<MultiLineRadioGroup>(R.id.resolution_group)!!.removeView(it)
            }
        }
        // 480P is default
        if (findViewById<MultiLineRadioGroup>(R.id.resolution_group)!!.findViewById<View>(R.id.r_480p) != null) {
            findViewById<MultiLineRadioGroup>(R.id.resolution_group)!!.check(R.id.r_480p)
        } else {
            // 480P is above the video's size: the largest one left
            findViewById<MultiLineRadioGroup>(R.id.resolution_group)!!.children.maxByOrNull { resolutionOf(it) }
                ?.let { findViewById<MultiLineRadioGroup>(R.id.resolution_group)!!.check(it.id) }
        }
        findViewById<MultiLineRadioGroup>(R.id.resolution_group)!!.let {
            // Widths are known only after layout, so when the group is not yet laid out or has a
            // pending layout, the sizing waits for the next layout pass.
            if (ViewCompat.isLaidOut(it) && !it.isLayoutRequested) {
                // Three options share each row: a 900 px wide group gives each option a width of
                // 300 px, and each one shows its tag as its text, with 4 dp of vertical padding.
                val itemWidth = it.width / 3
                val padding = dipToPxRounded(4)
                findViewById<MultiLineRadioGroup>(R.id.resolution_group)!!.children.forEach {
                    (it as TextView).apply {
                        text = tag.toString()
                        layoutParams.width = itemWidth
                    }
                    it.setPadding(0, padding, 0, padding)
                }
            } else {
                it.addOnLayoutChangeListener(object : View.OnLayoutChangeListener {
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
                        // Removed first so the sizing runs only on the first layout change.
                        v.removeOnLayoutChangeListener(this)
                        val itemWidth = v.width / 3
                        val padding = dipToPxRounded(4)
                        findViewById<MultiLineRadioGroup>(R.id.resolution_group)!!.children.forEach {
                            (it as TextView).apply {
                                text = tag.toString()
                                layoutParams.width = itemWidth
                            }
                            it.setPadding(0, padding, 0, padding)
                        }
                    }
                })
            }
        }

        findViewById<MultiLineRadioGroup>(R.id.quality_group)!!.let {
            if (ViewCompat.isLaidOut(it) && !it.isLayoutRequested) {
                // The same three-per-row sizing for the quality options, without the text or
                // padding change.
                val width = it.width / 3
                findViewById<MultiLineRadioGroup>(R.id.quality_group)!!.children.forEach {
                    it.layoutParams.width = width
                }
            } else {
                it.addOnLayoutChangeListener(object : View.OnLayoutChangeListener {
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
                        val width = v.width / 3
                        findViewById<MultiLineRadioGroup>(R.id.quality_group)!!.children.forEach {
                            it.layoutParams.width = width
                        }
                    }
                })
            }
        }
    }

    private fun selectedSettings(): Pair<Int, Int>? {
        // A zero or negative duration returns null, so onRename gets no settings.
        return if (durationMs > 0) {
            val id = findViewById<MultiLineRadioGroup>(R.id.resolution_group)!!.checkedRadioButtonId
            // onCreate always checks one resolution.
            val resolution = resolutionOf(findViewById<View>(id)!!)

            val qualityId = findViewById<MultiLineRadioGroup>(R.id.quality_group)!!.checkedRadioButtonId
            val fps = frameRateOf(findViewById<View>(qualityId)!!)
            resolution to fps
        } else {
            null
        }
    }

    /**
     * Any id other than the five listed gives maxResolution.
     */
    private fun resolutionOf(view: View) = when (view.id) {
        R.id.r_240p -> 240
        R.id.r_360p -> 360
        R.id.r_480p -> 480
        R.id.r_720p -> 720
        R.id.r_1080p -> 1080
        else -> maxResolution
    }

    /**
     * The high and medium choices lower the frame rate as the video gets longer; a 45-second video
     * gives 20 for high and 10 for medium, and any other selected id gives 5.
     */
    private fun frameRateOf(view: View): Int {
        return when (view.id) {
            R.id.high -> when {
                durationMs >= 60 * 1000 -> 15
                durationMs >= 30 * 1000 -> 20
                durationMs >= 10 * 1000 -> 25
                else -> 30
            }

            R.id.medium -> when {
                durationMs >= 30 * 1000 -> 10
                else -> 15
            }

            else -> 5
        }
    }
}
