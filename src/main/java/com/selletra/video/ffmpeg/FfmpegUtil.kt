/*
 * Builds FFmpeg argument lists for video edits such as speed change, cropping, cutting, merging,
 * backgrounds and watermarks, and runs them synchronously through the static mobile-ffmpeg FFmpeg
 * and Config objects. Most public operations pair a private build…Args helper with one of two
 * runners. runCommand registers log and progress callbacks, reports the outcome to ConvertManager
 * and deletes output that failed. executeQuietly only runs the command and logs analytics, and is
 * used for snapshots and temporary silent-audio copies. reverse, concatFiles and buildClipArgs
 * only return arguments for a caller to execute, and cancel stops whichever run is in progress,
 * which then returns false.
 */
package com.selletra.video.ffmpeg

import android.graphics.Bitmap
import android.graphics.Rect
import android.media.MediaMetadataRetriever.METADATA_KEY_DURATION
import android.net.Uri
import android.util.Pair
import android.util.Size
import com.arthenica.mobileffmpeg.Config
import com.arthenica.mobileffmpeg.Config.RETURN_CODE_CANCEL
import com.arthenica.mobileffmpeg.Config.RETURN_CODE_SUCCESS
import com.arthenica.mobileffmpeg.FFmpeg
import com.selletra.video.analytics.logEvent
import com.selletra.video.convert.ConvertManager
import com.selletra.video.cutter.CutterActivity
import com.selletra.video.extension.formatSeconds
import com.selletra.video.extension.makeEven
import com.selletra.video.extension.metaData
import com.selletra.video.mydocuments.StorageDirs
import com.selletra.videoking.R
import com.library.util.colorToHex
import com.library.util.ResourceUtilKt.getString2
import com.library.util.logDebug
import com.library.util.BitmapSaveKt.saveBitmapToFile
import com.library.common.base.AppHolder.isDebug
import java.io.File

object FfmpegUtil {

    /**
     * Returns the x and y fractions of the output box that the input fills when it is fitted
     * inside with its aspect ratio kept, and one of the two entries stays 1. Example: 1920x1080
     * into 1080x1920 gives ratio 1.778 and fitted height 607.5 < 1920, so the result is [1,
     * 0.316]. 1080x1920 into 1920x1080 gives fitted height 3413, so x becomes 1080*0.5625/1920 =
     * 0.316. A non-positive input size returns [1, 1].
     */
    fun computeScale(rotation: Int, inputWidth: Int, inputHeight: Int, outputWidth: Int, outputHeight: Int): FloatArray {
        val result = floatArrayOf(1f, 1f)
        if (inputWidth <= 0 || inputHeight <= 0) {
            return result
        }
        var inputWidth = inputWidth
        var inputHeight = inputHeight
        // A quarter-turn rotation swaps the dimensions the frame is shown with, so the ratio comes
        // from the turned size.
        if (rotation == 90 || rotation == 270) {
            val temp = inputWidth
            inputWidth = inputHeight
            inputHeight = temp
        }
        val inputRatio = inputWidth.toFloat() / inputHeight
        val outputWidthF = outputWidth.toFloat()
        // height the input would take at the full output width
        val fittedHeight = outputWidthF / inputRatio
        val outputHeightF = outputHeight.toFloat()
        // If the input is relatively wider than the box, it fills the full width and only the
        // height shrinks; otherwise it fills the height and the width shrinks.
        if (fittedHeight < outputHeightF) {
            result[1] = fittedHeight / outputHeightF
        } else {
            result[0] = outputHeightF * inputRatio / outputWidthF
        }
        return result
    }

    /**
     * Goes through executeQuietly, so there are no progress callbacks, no ConvertManager call and
     * no deletion of output on failure.
     */
    fun snapshot(input: String, output: String, time: Long, quality: Int = 1): Boolean {
        return executeQuietly(buildSnapshotArgs(input, output, time.formatSeconds(), quality), "Snapshot")
    }

    /**
     * Drops the video and encodes the audio as MP3, with progress measured against duration.
     */
    fun extractMp3(input: String, output: String, duration: Long): Boolean {
        return runCommand(buildMp3Args(input, output), getString2(R.string.audio_split), duration, output, "Extract_Mp3")
    }

    fun adjustSpeed(input: String, output: String, duration: Long, speed: Float, size: Size?, bitrate: Int, hasAudio: Boolean): Boolean {
        // Keeps the progress length free of division by zero or by a negative speed. 10000 at
        // speed 2 gives 5000, while a speed of 0 falls back to 10000.
        val safeSpeed = if (speed > 0) speed else 1.0f
        return runCommand(
            buildSpeedArgs(input, output, speed, size, bitrate, hasAudio), getString2(R.string.adjust_speed),
            (duration / safeSpeed).toLong(), output, "Forward"
        )
    }

    /**
     * Progress is measured against the unchanged duration, since rotating or flipping keeps the
     * length.
     */
    fun rotate(input: String, output: String, duration: Long, rotateOption: Int, size: Size?, bitrate: Int): Boolean {
        return runCommand(
            buildRotateArgs(input, output, rotateOption, size, bitrate), getString2(R.string.video_rotate), duration, output,
            "rotate"
        )
    }

    /**
     * Stops the execution in progress. The runner that started it then sees RETURN_CODE_CANCEL and
     * returns false, and runCommand also deletes the partial output.
     */
    fun cancel() {
        FFmpeg.cancel()
    }

    /**
     * The crop rectangle is in input pixels, and the audio is copied through.
     */
    fun crop(input: String, output: String, duration: Long, bitrate: Int, rect: Rect): Boolean {
        return runCommand(buildCropArgs(input, output, bitrate, rect), getString2(R.string.video_crop), duration, output, "Crop")
    }

    /**
     * Each pair is a path and whether that file has audio. Inputs without audio first get a
     * temporary copy with a silent track, because the merge filter takes an audio stream from
     * every input. The merged result is returned only after those copies are removed.
     */
    fun mergeVideos(inputs: List<Pair<String, Boolean>>, output: String, duration: Long, size: Size, bitrate: Int): Boolean {
        // If making a silent copy fails, the original path stays in its place, and the delete loop
        // below then skips it.
        val addedSilentAudioFiles = addSilentAudioTracks(inputs)
        val merged = merge(addedSilentAudioFiles, output, duration, size, bitrate)
        addedSilentAudioFiles.forEach { addedSilentAudioFile ->
            // Only the temporary copies with silence are deleted, never an input itself.
            if (inputs.none { it.first == addedSilentAudioFile }) {
                File(addedSilentAudioFile).delete()
                logDebug("FFUtil", "AddEmptyAudio 删除临时文件")
            }
        }
        return merged
    }

    /**
     * Removes the span from startTime to endTime and joins the parts before and after it.
     */
    fun cut(
        input: String, output: String, startTime: Long, endTime: Long,
        size: Size?,
        bitrate: Int, hasAudio: Boolean,
    ): Boolean {
        // The output keeps what lies outside the removed span, so progress is measured against
        // the input's length minus that span.
        val inputDuration = Uri.fromFile(File(input)).metaData { extractMetadata(METADATA_KEY_DURATION)?.toLongOrNull() } ?: 0L
        // If the duration metadata is missing, inputDuration is 0 and the progress length turns
        // negative, so ProgressCallback reports no progress. Example: a 60000 input with
        // 10000..25000 removed gives 45000.
        return runCommand(
            buildCutArgs(
                input, output, startTime.formatSeconds(), endTime.formatSeconds(), size, bitrate,
                hasAudio
            ),
            CutterActivity.title, inputDuration - (endTime - startTime), output, "Cutter_Cut"
        )
    }

    /**
     * Returns the arguments without running them. audioType 1 puts a reverse filter on the video
     * only. audioType 2 also reverses the audio when it is present and uses the superfast preset.
     * Any other value maps only the reversed video, so the output has no audio stream.
     */
    fun reverse(input: String, output: String, size: Size?, bitrate: Int, audioType: Int, hasAudio: Boolean): List<String> {
        val command = mutableListOf<String>()
        command.add("-y")
        command.add("-i")
        command.add(input)
        when (audioType) {
            1 -> {
                command.add("-vf")
                command.add("reverse")
            }

            2 -> {
                command.add("-vf")
                command.add("reverse")
                if (hasAudio) {
                    command.add("-af")
                    command.add("areverse")
                }
                command.add("-preset")
                command.add("superfast")
            }

            else -> {
                command.add("-filter_complex")
                command.add("[0:v]reverse[v]")
                command.add("-map")
                command.add("[v]")
                command.add("-preset")
                command.add("superfast")
            }
        }
        if (size != null) {
            command.add("-s")
            command.add("${size.width}:${size.height}")
        }
        command.add("-b")
        command.add(bitrate.toString())
        command.add(output)
        return command
    }

    /**
     * Writes the inputs to a concat list file and returns its path with the arguments, so the
     * caller can run the command and then delete the list. -safe 0 lets the concat demuxer accept
     * absolute paths in that list.
     */
    fun concatFiles(inputs: List<String>, output: String, size: Size?, bitrate: Int): kotlin.Pair<String, List<String>> {
        val listFilePath = StorageDirs.instance.writeConcatList(inputs)
        val command = mutableListOf<String>()

        command.add("-y")
        command.add("-f")
        command.add("concat")
        command.add("-safe")
        command.add("0")
        command.add("-i")
        command.add(listFilePath)
        if (size != null) {
            command.add("-s")
            command.add("${size.width}:${size.height}")
        }
        command.add("-b")
        command.add(bitrate.toString())
        command.add(output)


        return listFilePath to command
    }

    /**
     * Returns arguments for the span startTime..endTime. Placing -ss and -to before -i makes them
     * apply to reading the input rather than to the decoded output.
     */
    fun buildClipArgs(
        input: String, output: String, startTime: String, endTime: String,
        size: Size?, bitrate: Int, speed: Float?, hasAudio: Boolean
    ): List<String> {
        val command = mutableListOf<String>()
        command.add("-y")
        command.add("-hide_banner")
        command.add("-ss")
        command.add(startTime)
        command.add("-to")
        command.add(endTime)
        command.add("-i")
        command.add(input)
        if (size != null) {
            command.add("-s")
            command.add("${size.width}:${size.height}")
        }
        // A speed of 2 gives setpts=0.5*PTS for the video and atempo=2.0 for the audio. A null
        // speed or a speed of 1 leaves the timing unchanged.
        if (speed != null && speed != 1f) {
            command.add("-filter_complex")
            val filter = StringBuilder("[0:v]setpts=${1 / speed}*PTS")
            if (hasAudio) {
                filter.append(";[0:a]atempo=$speed")
            }
            command.add(filter.toString())
        }
        command.add("-b:v")
        command.add(bitrate.toString())
        command.add(output)
        return command
    }

    /**
     * The length is passed only when end is after start; otherwise the GIF runs from start to the
     * end of the input. Progress length is (end-start)/speed, so 2000..8000 at speed 2 gives 3000.
     * A speed of 0 or less counts as 1.
     */
    fun toGif(
        input: String, output: String, start: Long, end: Long, speed: Float, size: Size?,
        fps: Int
    ): Boolean {
        return runCommand(

            buildGifArgs(
                input,
                output,
                start.formatSeconds(),
                if (end > start) (end - start).formatSeconds() else null,
                if (speed > 0) speed else 1.0f,
                size,
                fps
            ),
            getString2(R.string.video_to_gif),
            ((end - start) / (if (speed > 0) speed else 1.0f)).toLong(), output, "Gif"
        )
    }


    /**
     * Fits the input inside outputSize, trimmed to start..end, over a solid color or, when color
     * is 0, over a blurred copy of the video. Progress length is end - start.
     */
    fun addBackground(
        input: String, output: String, inputSize: Size, outputSize: Size, start: Long, end: Long,
        bitrate: Int, color: Int
    ): Boolean {
        val command = if (color != 0) {
            buildColorBackgroundArgs(
                input, output, inputSize, outputSize, start, end, bitrate, colorToHex(color)
            )
        } else {
            buildBlurBackgroundArgs(
                input, output, inputSize, outputSize, start, end, bitrate
            )
        }
        val duration = end - start
        return runCommand(
            command, getString2(R.string.add_background), duration, output, "Background"
        )


    }

    fun addWatermark(
        input: String, output: String, duration: Long, waterMark: Bitmap, size: Size?,
        bitrate: Int
    ): Boolean {
        // The bitmap is written to a temporary PNG because the movie filter reads its overlay from
        // a file. The finally block deletes it whether the run succeeds, fails or throws.
        val picFile = StorageDirs.instance.createTempImageFile()
        saveBitmapToFile(waterMark, picFile, Bitmap.CompressFormat.PNG, 90)
        val command = buildWatermarkArgs(input, output, picFile.absolutePath, size, bitrate)
        return try {
            runCommand(
                command,
                getString2(R.string.watermark),
                duration,
                output, "Watermark"
            )
        } finally {
            picFile.delete()
        }

    }

    /**
     * 消除水印
     */
    fun removeWatermark(
        input: String, output: String, duration: Long, size: Size?, bitrate: Int,
        rectList: List<Rect>
    ): Boolean {
        // Each rectangle becomes one delogo filter. An empty list runs with no video filter and
        // only re-encodes at bitrate.
        return runCommand(
            buildDelogoArgs(input, output, size, bitrate, rectList),
            getString2(R.string.no_watermark),
            duration, output, "NoWatermark"
        )

    }

    /**
     * -an drops the audio, and the video is re-encoded at bitrate and at the optional size.
     */
    fun muteVideo(input: String, output: String, duration: Long, size: Size?, bitrate: Int): Boolean {
        return runCommand(
            buildMuteArgs(input, output, size, bitrate), getString2(R.string.mute), duration, output, "Extract_Video"
        )
    }



    /**
     * Keeps the order and length of files, so each returned path lines up with the input at the
     * same index.
     */
    private fun addSilentAudioTracks(files: List<Pair<String, Boolean>>): List<String> {
        return files.map { pair ->
            val path = pair.first
            val hasAudio = pair.second
            if (hasAudio) {
                return@map path
            }
            // The temporary file is returned only if the silent copy succeeded, and mergeVideos
            // deletes it after the merge.
            val output = StorageDirs.instance.createTempVideoFile().absolutePath
            val exec = executeQuietly(buildAddSilentAudioArgs(path, output), "AddEmptyAudio")
            logDebug("FFUtil", "AddEmptyAudio" + exec + "：$output")
            if (exec) output else path
        }
    }

    private fun merge(files: List<String>, output: String, duration: Long, outputSize: Size, bitrate: Int): Boolean {
        val command = buildMergeArgs(files, output, outputSize, bitrate)
        return runCommand(command, getString2(R.string.video_merge), duration, output, "Merge")
    }

    /**
     * anullsrc is input 0 and the video is input 1. -shortest ends the endless silence when the
     * video ends, the video is copied, and the silence is encoded as AAC.
     */
    private fun buildAddSilentAudioArgs(input: String, output: String): List<String> {
        val command = mutableListOf<String>()
        command.add("-y")
        command.add("-f")
        command.add("lavfi")
        command.add("-i")
        command.add("anullsrc")
        command.add("-i")
        command.add(input)
        command.add("-shortest")
        command.add("-c:v")
        command.add("copy")
        command.add("-c:a")
        command.add("aac")
        command.add(output)
        return command
    }

    /**
     * A sharp copy scaled by computeScale is overlaid centred on a blurred copy stretched to the
     * full output. Example: 1920x1080 into 1080x1920 gives a 1080x607 copy at x=0, y=656.
     */
    private fun buildBlurBackgroundArgs(
        input: String, output: String, inputSize: Size, outputSize: Size, start: Long, end: Long,
        bitrate: Int
    ): List<String> {
        val command = mutableListOf<String>()
        command.add("-y")
        command.add("-i")
        command.add(input)
        command.add("-ss")
        command.add(start.formatSeconds())
        command.add("-to")
        command.add(end.formatSeconds())
        command.add("-b")
        command.add(bitrate.toString())
        command.add("-filter_complex")
        // Rotation 0 is passed, so inputSize is used as given and never swapped.
        val scale = computeScale(0, inputSize.width, inputSize.height, outputSize.width, outputSize.height)
        val scaledWidth = (outputSize.width * scale[0]).toInt()
        val scaledHeight = (outputSize.height * scale[1]).toInt()
        val x = (outputSize.width - scaledWidth) / 2
        val y = (outputSize.height - scaledHeight) / 2
        command.add(
            "[0:v]scale=${scaledWidth}:${scaledHeight}[out0];[0:v]avgblur=sizeX=64,scale=${outputSize.width}:" +
                "${outputSize.height},setsar=1:1[out1];[out1][out0]overlay=x=${x}:y=${y}"
        )
        command.add(output)
        return command
    }

    /**
     * Same centred layout as the blur variant, but the video sits on a solid canvas of outputSize
     * filled with the hex color from colorToHex.
     */
    private fun buildColorBackgroundArgs(
        input: String, output: String, inputSize: Size, outputSize: Size, start: Long, end: Long,
        bitrate: Int, color: String
    ): List<String> {
        val command = mutableListOf<String>()
        command.add("-y")
        command.add("-i")
        command.add(input)
        command.add("-ss")
        command.add(start.formatSeconds())
        command.add("-to")
        command.add(end.formatSeconds())
        command.add("-b")
        command.add(bitrate.toString())
        command.add("-filter_complex")
        val scale = computeScale(0, inputSize.width, inputSize.height, outputSize.width, outputSize.height)
        val scaledWidth = (outputSize.width * scale[0]).toInt()
        val scaledHeight = (outputSize.height * scale[1]).toInt()
        val x = (outputSize.width - scaledWidth) / 2
        val y = (outputSize.height - scaledHeight) / 2
        command.add(
            "color=s=${outputSize.width}x${outputSize.height}:c=${color}[out1];[0:v]scale=${scaledWidth}:" +
                "${scaledHeight}[out0];[out1][out0]overlay=x=${x}:y=${y},setsar=1:1"
        )
        command.add(output)
        return command
    }

    /**
     * Every input is scaled down to fit width x height, padded to that size with the picture
     * centred, and set to 30 fps, so concat receives matching frames. For two files the filter
     * ends in [v0][0:a:0][v1][1:a:0]concat=n=2:v=1:a=1:unsafe=1[outv][outa]. Each input therefore
     * needs an audio stream, which mergeVideos supplies for inputs flagged as having none.
     */
    private fun buildMergeArgs(files: List<String>, output: String, outputSize: Size, bitrate: Int): List<String> {
        val width = outputSize.width
        val height = outputSize.height
        val command = mutableListOf<String>()
        command.add("-y")
        for (file in files) {
            command.add("-i")
            command.add(file)
        }
        command.add("-filter_complex")
        val filter = buildString {
            files.forEachIndexed { index, _ ->
                append(
                    "[${index}:v]scale=${width}:${height}:force_original_aspect_ratio=decrease,pad=" +
                        "${width}:${height}:(ow-iw)/2:(oh-ih)/2,fps=30[v${index}];"
                )
            }
            files.forEachIndexed { index, _ ->
                append("[v${index}][${index}:a:0]")
            }
            append("concat=n=${files.size}:v=1:a=1:unsafe=1[outv][outa]")
        }
        command.add(filter)
        command.add("-map")
        command.add("[outv]")
        command.add("-map")
        command.add("[outa]")
        command.add("-s")
        command.add("${width}:${height}")
        command.add("-b")
        command.add(bitrate.toString())
        command.add(output)
        return command
    }

    /**
     * rect.left and rect.top are used unchanged as the crop origin, and the audio is copied rather
     * than re-encoded.
     */
    private fun buildCropArgs(input: String, output: String, bitrate: Int, rect: Rect): List<String> {
        val command = mutableListOf<String>()
        command.add("-y")
        command.add("-i")
        command.add(input)
        val width = makeEven(rect.width(), false)
        val height = makeEven(rect.height(), false)
        command.add("-filter:v")
        command.add("crop=${width}:${height}:${rect.left}:${rect.top}")
        command.add("-b:v")
        command.add(bitrate.toString())
        command.add("-c:a")
        command.add("copy")
        command.add(output)
        return command
    }

    /**
     * Keeps the video and audio up to startTime and from endTime on. setpts=N/FRAME_RATE/TB and
     * asetpts=N/SR/TB restart each piece's timestamps from zero, so concat joins the pieces
     * without a gap. Without audio, only the two video pieces are joined and mapped.
     */
    private fun buildCutArgs(
        input: String, output: String, startTime: String, endTime: String, size: Size?,
        bitrate: Int, hasAudio: Boolean
    ): List<String> {
        val command = mutableListOf<String>()
        command.add("-y")
        command.add("-i")
        command.add(input)
        command.add("-filter_complex")
        if (hasAudio) {
            command.add(
                "[0:v]trim=end=${startTime},setpts=N/FRAME_RATE/TB[v0];[0:a]atrim=end=${startTime}" +
                    ",asetpts=N/SR/TB[a0];[0:v]trim=start=${endTime},setpts=N/FRAME_RATE/TB[v1];[0:a]atrim=start=" +
                    "${endTime},asetpts=N/SR/TB[a1];[v0][a0][v1][a1]concat=n=2:v=1:a=1[v][a]"
            )
            command.add("-map")
            command.add("[v]")
            command.add("-map")
            command.add("[a]")
        } else {
            command.add(
                "[0:v]trim=end=${startTime},setpts=N/FRAME_RATE/TB[v0];[0:v]trim=start=${endTime}" +
                    ",setpts=N/FRAME_RATE/TB[v1];[v0][v1]concat=n=2:v=1[v]"
            )
            command.add("-map")
            command.add("[v]")
        }
        if (size != null) {
            command.add("-s")
            command.add("${size.width}:${size.height}")
        }
        command.add("-b")
        command.add(bitrate.toString())
        command.add(output)
        return command
    }

    /**
     * Options before -i apply to reading the input, so -ss and -t select the span read, and -t is
     * only added together with -ss. -an leaves the GIF without audio.
     */
    private fun buildGifArgs(
        input: String, output: String, start: String?, duration: String?, speed: Float, size: Size?,
        fps: Int
    ): List<String> {
        val command = mutableListOf<String>()
        command.add("-y")
        if (start != null) {
            command.add("-ss")
            command.add(start)
            if (duration != null) {
                command.add("-t")
                command.add(duration)
            }
        }
        command.add("-i")
        command.add(input)
        if (fps > 0) {
            command.add("-r")
            command.add(fps.toString())
        }
        if (size != null) {
            command.add("-s")
            command.add("${size.width}:${size.height}")
        }
        // A speed of 0.5 gives setpts=2.0*PTS, which makes the GIF slower.
        if (speed != 1f) {
            command.add("-filter:v")
            command.add("setpts=${1 / speed}*PTS")
        }
        command.add("-an")
        command.add(output)
        return command
    }

    /**
     * Rectangles are joined with commas into one filter chain, so two give delogo=…,delogo=….
     * show=0 keeps FFmpeg from drawing an outline around each area.
     */
    private fun buildDelogoArgs(input: String, output: String, size: Size?, bitrate: Int, rectList: List<Rect>): List<String> {
        val command = mutableListOf<String>()
        command.add("-y")
        command.add("-i")
        command.add(input)
        if (size != null) {
            command.add("-s")
            command.add("${size.width}:${size.height}")
        }
        if (rectList.isNotEmpty()) {
            command.add("-vf")
            val filter = StringBuilder()
            rectList.forEachIndexed { index, rect ->
                val width = makeEven(rect.width(), false)
                val height = makeEven(rect.height(), false)
                if (index > 0) {
                    filter.append(",")
                }
                filter.append("delogo=x=${rect.left}:y=${rect.top}:w=${width}:h=${height}:show=0")
            }
            command.add(filter.toString())
        }
        command.add("-b:v")
        command.add(bitrate.toString())
        command.add("-c:a")
        command.add("copy")
        command.add(output)
        return command
    }

    /**
     * rotateOption 0 flips vertically and 3 flips horizontally. Any other value goes to FFmpeg's
     * transpose filter as its direction number.
     */
    private fun buildRotateArgs(input: String, output: String, rotateOption: Int, size: Size?, bitrate: Int): List<String> {
        val command = mutableListOf<String>()
        command.add("-y")
        command.add("-i")
        command.add(input)
        command.add("-vf")
        command.add(
            when (rotateOption) {
                0 -> "vflip"
                3 -> "hflip"
                else -> "transpose=$rotateOption"
            }
        )
        if (size != null) {
            command.add("-s")
            command.add("${size.width}:${size.height}")
        }
        command.add("-b:v")
        command.add(bitrate.toString())
        command.add("-c:a")
        command.add("copy")
        command.add(output)
        return command
    }

    /**
     * -ss before -i seeks the input, -vframes 1 stops after one frame, and -q:v passes quality to
     * the image encoder.
     */
    private fun buildSnapshotArgs(input: String, output: String, time: String, quality: Int): List<String> {
        val command = mutableListOf<String>()
        command.add("-y")
        command.add("-ss")
        command.add(time)
        command.add("-i")
        command.add(input)
        command.add("-vframes")
        command.add("1")
        command.add("-q:v")
        command.add(quality.toString())
        command.add(output)
        return command
    }

    /**
     * A speed of 1 adds no filter, so the file is only re-encoded. Otherwise the video, and the
     * audio when hasAudio is set, are re-timed and mapped explicitly, so streams outside these
     * labels are left out.
     */
    private fun buildSpeedArgs(
        input: String, output: String, speed: Float, size: Size?, bitrate: Int,
        hasAudio: Boolean
    ): List<String> {
        val command = mutableListOf<String>()
        command.add("-y")
        command.add("-i")
        command.add(input)
        if (size != null) {
            command.add("-s")
            command.add("${size.width}:${size.height}")
        }
        command.add("-b")
        command.add(bitrate.toString())
        if (speed != 1f) {
            command.add("-filter_complex")
            command.add("[0:v]setpts=${1 / speed}*PTS[v]" + (if (hasAudio) ";[0:a]atempo=${speed}[a]" else ""))
            command.add("-map")
            command.add("[v]")
            if (hasAudio) {
                command.add("-map")
                command.add("[a]")
            }
        }
        command.add(output)
        return command
    }

    /**
     * -vn drops the video, and the audio is encoded with the mp3 encoder.
     */
    private fun buildMp3Args(input: String, output: String): List<String> {
        val command = mutableListOf<String>()
        command.add("-y")
        command.add("-i")
        command.add(input)
        command.add("-acodec")
        command.add("mp3")
        command.add("-vn")
        command.add(output)
        return command
    }

    private fun buildMuteArgs(input: String, output: String, size: Size?, bitrate: Int): List<String> {
        val command = mutableListOf<String>()
        command.add("-y")
        command.add("-i")
        command.add(input)
        if (size != null) {
            command.add("-s")
            command.add("${size.width}:${size.height}")
        }
        command.add("-b:v")
        command.add(bitrate.toString())
        command.add("-an")
        command.add(output)
        return command
    }

    /**
     * movie= loads the picture file, and overlay places it flush in the bottom-right corner. The
     * audio is copied.
     */
    private fun buildWatermarkArgs(input: String, output: String, picPath: String, size: Size?, bitrate: Int): List<String> {
        val command = mutableListOf<String>()
        command.add("-y")
        command.add("-i")
        command.add(input)
        command.add("-vf")
        command.add("movie=${picPath}[watermark];[in][watermark] overlay=main_w-overlay_w-0:main_h-overlay_h-0[out]")
        if (size != null) {
            command.add("-s")
            command.add("${size.width}:${size.height}")
        }
        command.add("-b:v")
        command.add(bitrate.toString())
        command.add("-c:a")
        command.add("copy")
        command.add(output)
        return command
    }


    /**
     * @return true为完成，false为失败或取消
     */
    private fun runCommand(command: List<String>, title: String, duration: Long, output: String, event: String): Boolean {
        // Callbacks are set on the static Config before execution, so progress is reported with
        // this run's title and output file name. An exception is rethrown in debug builds;
        // otherwise it is swallowed.
        val commandString = command.toTypedArray().contentToString()
        logDebug("mobile-ffmpeg", "executeCommand:${commandString} duration:$duration")
        Config.resetStatistics()
        // 打印日志
        Config.enableLogCallback(LogCallback)
        // 生成统计
        Config.enableStatisticsCallback(ProgressCallback(duration, title, output.substringAfterLast("/")))

        // -1 is neither success nor cancel, so a swallowed exception is handled as a failure.
        var rc = -1
        try {
            FFmpeg.execute(command.toTypedArray())
            rc = FFmpeg.getLastReturnCode()
        } catch (e: Exception) {
            if (isDebug()) {
                throw e
            }
        }
        val commandOutput = FFmpeg.getLastCommandOutput()
        if (rc == RETURN_CODE_SUCCESS) {
            ConvertManager.convert(false, output)
            logDebug("mobile-ffmpeg", "Command execution completed successfully.")
            logEvent("FF_${event}_Success")
        } else {
            // A failed or cancelled run deletes any partial output, then calls
            // ConvertManager.convert with true instead of the false used on success.
            File(output).takeIf { it.exists() }?.delete()
            ConvertManager.convert(true, output)
            // A cancellation is only logged for debugging. The failure event name ends with the
            // output's extension, for example FF_Crop_Failure_mp4.
            if (rc == RETURN_CODE_CANCEL) {
                logDebug("mobile-ffmpeg", "Command execution cancelled by user.")
            } else {
                logEvent("FF_${event}_Failure_${output.substringAfterLast(".")}")
                logDebug("mobile-ffmpeg", String.format("Command execution failed with resultCode=%d and output=%s.", rc, commandOutput))
            }
        }
        return rc == RETURN_CODE_SUCCESS
    }

    /**
     * @return true为成功，false为失败或取消
     */
    private fun executeQuietly(command: List<String>, event: String): Boolean {
        // Follows the same result handling as runCommand, but with no callbacks, no ConvertManager
        // call, no output deletion and no extension suffix on the failure event.
        var rc = -1
        try {
            Config.resetStatistics()
            FFmpeg.execute(command.toTypedArray())
            rc = FFmpeg.getLastReturnCode()
        } catch (e: Exception) {
            if (isDebug()) {
                throw e
            }
        }
        val commandOutput = FFmpeg.getLastCommandOutput()
        if (rc == RETURN_CODE_SUCCESS) {
            logDebug("mobile-ffmpeg", "Command execution completed successfully.")
            logEvent("FF_${event}_Success")
        } else {
            if (rc == RETURN_CODE_CANCEL) {
                logDebug("mobile-ffmpeg", "Command execution cancelled by user.")
            } else {
                logEvent("FF_${event}_Failure")
                logDebug("mobile-ffmpeg", String.format("Command execution failed with resultCode=%d and output=%s.", rc, commandOutput))
            }
        }
        return rc == RETURN_CODE_SUCCESS
    }
}
