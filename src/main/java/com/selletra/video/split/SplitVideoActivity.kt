/*
 * Lets the user split one video into pieces, either by number of pieces or by piece length, then
 * queues a cut job for the resulting time ranges. The tab group sets the mode, and
 * updateSeekBarDisplay sizes the slider from limits worked out lazily from mediaEntity.duration.
 * Slider drags update selectedCount or segmentDuration, then updateInfoDisplay works out the
 * matching count and duration, renders them and stores the pair in the info view's tag. The split
 * button reads that tag and passes it to splitVideo. splitVideo's dialog callback builds one file
 * and range per piece and starts ConvertService.
 */
package com.selletra.video.split

import android.content.res.ColorStateList
import android.os.Bundle
import android.text.Spannable
import android.text.SpannableString
import android.text.style.ForegroundColorSpan
import android.text.style.RelativeSizeSpan
import android.util.Pair
import android.util.Range
import android.util.Size
import android.widget.SeekBar
import com.selletra.video.ads.EditorBannerAdController
import com.selletra.video.analytics.logEventWithData
import com.selletra.video.base.SingleMediaActivity
import com.selletra.video.convert.ConvertService
import com.selletra.video.cutter.NativeCutTask
import com.selletra.video.cutter.OriginCutTask
import com.selletra.video.extension.formatDurationHms
import com.selletra.video.mydocuments.StorageDirs
import com.selletra.video.picker.MediaEntityKt.resolutionName
import com.selletra.videoking.R
import com.library.util.blockSystemGesture
import com.library.util.getStatusBarHeight
import com.library.util.logDebug
import com.library.util.showToast
import kotlinx.android.synthetic.main.activity_split_video.*
import java.io.File
import kotlin.math.min
import kotlin.math.roundToLong

class SplitVideoActivity : SingleMediaActivity() {
    /**
     * Count and duration each get their own size and color span objects, because setting a span
     * object that is already attached to a Spannable moves it instead of adding a copy.
     */
    private val primarySizeSpan by lazy { RelativeSizeSpan(2f) }
    private val primaryColorSpan by lazy { ForegroundColorSpan(getColor(R.color.colorAccent)) }
    private val secondarySizeSpan by lazy { RelativeSizeSpan(2f) }
    private val secondaryColorSpan by lazy { ForegroundColorSpan(getColor(R.color.colorAccent)) }
    private val minCount = 2
    private val totalDuration by lazy { mediaEntity.duration }

    /**
     * Exact quotients pass through unchanged. Otherwise, adding 0.5 before rounding makes any
     * remainder round up, so this acts as a ceiling: 70000 by 30000 gives 2.33 + 0.5, which rounds
     * to 3.
     */
    private fun Long.divideRounded(divisor: Long) =
        if (this % divisor == 0L) this / divisor else (this * 1F / divisor + 0.5F).roundToLong()

    /**
     * Sets the highest count offered. Above 50 minutes it allows one piece per five minutes (60
     * min gives 12); from 100 s up it is a flat 10; below that it allows one piece per 10 s (45 s
     * gives 4).
     */
    private val maxCount by lazy {
        when {
            totalDuration > 50 * 60 * 1000 -> (totalDuration / (300 * 1000)).toInt()
            totalDuration >= 100 * 1000 -> 10
            else -> (totalDuration / (10 * 1000)).toInt()
        }
    }

    private var selectedCount = minCount

    /**
     * Shortest piece length in duration mode and the slider's zero point; it is capped at the
     * video's own length.
     */
    private val durationStep by lazy {
        val step = when {
            totalDuration > 60 * 60 * 1000 -> 30 * 1000
            totalDuration > 30 * 60 * 1000 -> 20 * 1000
            else -> 10 * 1000
        }
        min(step.toLong(), totalDuration)
    }

    /**
     * Milliseconds added per slider step in duration mode, so longer videos move in coarser steps.
     */
    private val durationTick by lazy {
        when {
            totalDuration > 60 * 60 * 1000 -> 20 * 1000
            totalDuration > 30 * 60 * 1000 -> 10 * 1000
            totalDuration > 20 * 60 * 1000 -> 5 * 1000
            totalDuration > 15 * 60 * 1000 -> 3 * 1000
            totalDuration > 10 * 60 * 1000 -> 2 * 1000
            else -> 1 * 1000
        }
    }

    /**
     * About half the video plus half a second (60 s gives 30.5 s), and at least durationStep; it
     * sets the top of the duration slider.
     */
    private val defaultDuration by lazy {
        val duration = ((mediaEntity.duration / 1000F / 2 + 0.5F) * 1000).roundToLong()
        duration.coerceAtLeast(durationStep)
    }
    private val maxSegmentDuration = 30L * 1000
    /**
     * Zero means not chosen yet. The first read stores durationStep when defaultDuration is under
     * 30 s, otherwise 30 s; a 40 s video starts at 10 s.
     */
    private var segmentDuration = 0L
        get() {
            if (field == 0L) {
                field =
                    if (defaultDuration < maxSegmentDuration) durationStep
                    else maxSegmentDuration
            }
            return field
        }


    private var byCount = true


    /**
     * The video is only queued when the name dialog calls onRename with the name, size, bitrate
     * and lossless flag.
     */
    private fun splitVideo(count: Int, duration: Long) {

        val onRename = { name: String, size: Size?, bitrate: Int, lossless: Boolean ->
            val list = mutableListOf<Pair<File, Range<Long>>>()
            val baseName = resolutionName(mediaEntity, name, size)
            val reservedDuration = totalDuration % duration
            val hasReserved = reservedDuration in 1 until 2 * 1000 && count >= 2
            (0 until count).map { index ->
                val startTime = index * duration
                val range = if (index != count - 1) {
                    // A leftover of 1 to 1999 ms is taken from the second-to-last piece so the
                    // tail lasts 2 s. For 61 s in 30 s pieces (count 3, leftover 1 s), the ranges
                    // are 0–30 s, 30–59 s and 59–61 s.
                    if (hasReserved && index == count - 2) {
                        Range(startTime, startTime + duration + reservedDuration - 2000)
                    } else {
                        Range(startTime, startTime + duration)
                    }
                } else {
                    if (hasReserved) {
                        Range(startTime + reservedDuration - 2000, totalDuration)
                    } else {
                        Range(startTime, totalDuration)
                    }
                }
                // Pieces are numbered from 01 with two digits, after the base name.
                val numberText = String.format("%02d", index + 1)
                val outputFile = StorageDirs.instance.createSplitVideoFile("${baseName}_${numberText}", "mp4")
                list.add(Pair(outputFile, range))
            }

            logDebug("SplitVideoActivity", "分隔的段落信息：${list.toTypedArray().contentToString()}")

            val job = if (lossless) {
                // The lossless choice (original size, top quality, mp4 source) cuts without
                // re-encoding and also passes the rotation; the other task gets no rotation.
                OriginCutTask(
                    getString(R.string.video_split),
                    mediaEntity.path,
                    mediaEntity.uri,
                    list,
                    mediaEntity.rotation,
                    size,
                    bitrate,
                    mediaEntity.hasAudioTrack,
                )
            } else {
                NativeCutTask(
                    getString(R.string.video_split),
                    mediaEntity.path,
                    mediaEntity.uri,
                    list,
                    size,
                    bitrate,
                    mediaEntity.hasAudioTrack,
                )
            }
            ConvertService.start(job)
            logEventWithData("Split_Video_${if (byCount) "Count" else "Duration"}")
        }
        FileNameDialog(this, mediaEntity, count, onRename = onRename).showDialog(false)
    }

    private fun updateSeekBarDisplay() {
        val minText: String
        val maxText: String
        if (byCount) {
            // In count mode, progress 0 stands for minCount, so the bar spans maxCount - minCount
            // steps.
            split_seek_bar.max = maxCount - minCount
            split_seek_bar.progress = selectedCount - minCount
            minText = minCount.toString()
            maxText = (minCount + split_seek_bar.max).toString()
        } else {
            // Ticks map to durationStep + progress * durationTick, and the top tick is at about
            // defaultDuration.
            split_seek_bar.max = (defaultDuration - durationStep).divideRounded(durationTick.toLong()).toInt()
            // Integer division drops any partial tick. Setting progress here reaches the listener
            // with fromUser false, so it changes no choice.
            split_seek_bar.progress = ((segmentDuration - durationStep) / durationTick).toInt()
            minText = "${durationStep / 1000}s"
            // The max label comes from the real top tick: for a 40 s video, max is ceil(10500 /
            // 1000) = 11, so the label reads 21s.
            maxText = "${(durationStep + split_seek_bar.max * durationTick) / 1000}s"
        }

        split_info_min.text = minText
        split_info_max.text = maxText
    }

    private fun updateInfoDisplay() {
        val count: Int
        val duration: Long
        if (byCount) {
            // Duration is the total divided by the count, rounded up to the millisecond: 100000 /
            // 3 gives 33334.
            count = minCount + split_seek_bar.progress
            duration = (totalDuration * 1F / count + 0.5F).roundToLong()
        } else {
            duration = segmentDuration
            // The count is rounded up, so 61 s at 30 s per piece gives 3 pieces, with the short
            // tail handled in splitVideo.
            count = totalDuration.divideRounded(duration).toInt()
        }
        // The split button reads only this pair, so it must be set before any tap; this runs on
        // each tab change, each user drag and at the end of onCreate.
        split_info_display.tag = Pair(count, duration)

        val countText = count.toString()
        val durationText = duration.formatDurationHms()

        val text = if (byCount) {
            getString(R.string.split_by_count, countText, durationText)
        } else {
            getString(R.string.split_by_duration, durationText, countText)
        }

        val displayText = SpannableString(text)
        // In duration mode lastIndexOf takes the final occurrence, so when the count's digits also
        // appear earlier in the text, the later match gets styled.
        val countStartIndex = if (byCount) text.indexOf(countText) else text.lastIndexOf(countText)
        displayText.setSpan(
            primarySizeSpan,
            countStartIndex,
            countStartIndex + countText.length,
            Spannable.SPAN_INCLUSIVE_EXCLUSIVE
        )
        displayText.setSpan(
            primaryColorSpan,
            countStartIndex,
            countStartIndex + countText.length,
            Spannable.SPAN_INCLUSIVE_EXCLUSIVE
        )

        val durationStartIndex = text.indexOf(durationText)
        displayText.setSpan(
            secondarySizeSpan,
            durationStartIndex,
            durationStartIndex + durationText.length,
            Spannable.SPAN_INCLUSIVE_EXCLUSIVE
        )
        displayText.setSpan(
            secondaryColorSpan,
            durationStartIndex,
            durationStartIndex + durationText.length,
            Spannable.SPAN_INCLUSIVE_EXCLUSIVE
        )
        split_info_display.text = displayText
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_split_video)

        status_bar.layoutParams.height = getStatusBarHeight()

        splitVideoPlayer.bindMedia(mediaEntity)

        splitCloseButton.setOnClickListener {
            splitVideoPlayer.pausePlayback(saveState = false)
            // Videos under 2 s are refused; 2 s is also the length splitVideo gives a short last
            // piece.
            if (totalDuration < 2 * 1000) {
                showToast(getString(R.string.video_too_short))
                return@setOnClickListener
            }
            (split_info_display.tag as? Pair<*, *>)?.let {
                val count = it.first as Int
                val duration = it.second as Long
                splitVideo(count, duration)
            }
        }

        // 选项卡
        tabGroup.setOnCheckedChangeListener { _, checkedId ->
            byCount = checkedId == R.id.tab_count
            // Switching modes rebuilds the bar from selectedCount or segmentDuration, so each mode
            // keeps its own last choice.
            updateSeekBarDisplay()
            updateInfoDisplay()
        }
        // The listener is registered first so that this check can set up the first display.
        tabGroup.check(R.id.tab_count)

        //滑动条
        split_seek_bar.progressTintList = ColorStateList.valueOf(getColor(R.color.colorAccent))
        split_seek_bar.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                // Only user drags change the choice, and the bar's range stays as
                // updateSeekBarDisplay set it.
                if (fromUser) {
                    if (byCount) {
                        selectedCount = progress + minCount
                    } else {
                        // For a 40 s video, progress 5 gives 10 s + 5 × 1 s = 15 s.
                        segmentDuration = durationStep + (progress * durationTick)
                    }
                    updateInfoDisplay()
                }
            }

            override fun onStartTrackingTouch(seekBar: SeekBar) {

            }

            override fun onStopTrackingTouch(seekBar: SeekBar) {
            }
        })
        // Called again after both listeners are set, so the text and tag are filled whether or not
        // the check above fired the tab listener.
        updateInfoDisplay()

        EditorBannerAdController.showBanner(ad_container)
        split_seek_bar.blockSystemGesture()
    }

}
