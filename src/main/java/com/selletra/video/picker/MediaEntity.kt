package com.selletra.video.picker

import android.content.ContentValues
import android.content.Intent
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.os.Parcel
import android.os.Parcelable
import android.provider.MediaStore
import com.library.common.base.AppHolder
import com.library.util.isFileUri
import com.library.util.logDebug
import com.selletra.video.extension.formatFileSize
import com.selletra.video.mydocuments.MediaType
import java.io.File

/**
 * One media file (video, audio or image) that the app picks or produces: where it is, its names
 * and size, and what [loadMetadata] reads from the file (duration, frame size, rotation, bit
 * rates, audio track). A width or height of -1 means unknown.
 */
class MediaEntity(uri: Uri) : Parcelable {

    /**
     * Only renameTo changes this, and only for file URIs.
     */
    var uri: Uri = uri
        private set
    var path: String = ""
    var fullName: String = ""
    var simpleName: String = ""

    /** The name shown in lists; until one is set it is the name without extension. */
    var title: String = ""
        get() = field.ifEmpty { simpleName }

    /** File size in bytes. */
    var size: Long = 0L

    /** Duration in milliseconds. */
    var duration: Long = 0L
    var width: Int = -1
    var height: Int = -1

    /** Clockwise rotation in degrees that a player applies to the stored frames. */
    var rotation: Int = 0

    /** Bit rates in bits per second; 0 until [loadMetadata] has run. */
    var totalBitrate: Int = 0
    var videoBitrate: Int = 0
    var audioBitrate: Int = 0

    @get:JvmName("hasAudioTrack")
    var hasAudioTrack: Boolean = false

    /** Duration in microseconds, the unit of frame times. */
    val presentTimeUs: Long get() = duration * 1000

    /** Width and height as shown, that is with the rotation applied. */
    val displaySize: Pair<Int, Int>
        get() = MediaEntityKt.rotatedSize(rotation, width, height).let { it.width to it.height }

    /** The file size for display, for example "1.5 MB". */
    val formattedSize: String get() = size.formatFileSize()

    /** The size label of list rows. */
    val sizeText: String get() = formattedSize

    /**
     * The extension comes from fullName, or from path when fullName is empty, lower-cased ("a.MP4"
     * gives "mp4"). No dot gives "", which counts as video.
     */
    private val extension: String
        get() = (fullName.ifEmpty { path }).substringAfterLast('.', "").lowercase()

    /**
     * Anything that is not a listed image or audio extension is treated as video.
     */
    val mediaType: MediaType
        get() = when (extension) {
            in IMAGE_EXTENSIONS -> MediaType.IMAGE
            in AUDIO_EXTENSIONS -> MediaType.AUDIO
            else -> MediaType.VIDEO
        }

    val isAudio: Boolean get() = mediaType == MediaType.AUDIO
    /**
     * GIFs also count as IMAGE in mediaType.
     */
    val isGif: Boolean get() = extension == "gif"
    val isJpeg: Boolean get() = extension == "jpg" || extension == "jpeg"

    /**
     * Reads duration, frame size, rotation, bit rate and the presence of an audio track from the
     * file. Values the source cannot give keep what they were; a source that cannot be opened is
     * only logged.
     */
    fun loadMetadata() {
        // File.length gives 0 for a missing file, so size stays 0 and no bit rate is estimated.
        if (size <= 0L && path.isNotEmpty()) size = File(path).length()
        val retriever = MediaMetadataRetriever()
        try {
            // The URI is read, not path, so content URIs work as well.
            retriever.setDataSource(AppHolder.context, uri)
            fun read(key: Int) = retriever.extractMetadata(key)?.trim()
            read(MediaMetadataRetriever.METADATA_KEY_DURATION)?.toLongOrNull()?.let { duration = it }
            read(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH)?.toIntOrNull()?.let { width = it }
            read(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT)?.toIntOrNull()?.let { height = it }
            read(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION)?.toIntOrNull()?.let { rotation = it }
            // If setDataSource throws, this line is skipped and the previous value stays.
            hasAudioTrack = read(MediaMetadataRetriever.METADATA_KEY_HAS_AUDIO) == "yes"
            // Unlike the fields above, a missing bit rate resets to 0 so that it gets estimated
            // below.
            totalBitrate = read(MediaMetadataRetriever.METADATA_KEY_BITRATE)?.toIntOrNull() ?: 0
        } catch (e: Exception) {
            logDebug("MediaEntity", "loadMetadata failed for $uri: ${e.message}")
        } finally {
            // A failing release is only logged and does not change what was read.
            try {
                retriever.release()
            } catch (e: Exception) {
                logDebug("MediaEntity", "release failed: ${e.message}")
            }
        }
        // Without a bit rate in the container it is taken from size and duration.
        if (totalBitrate <= 0 && size > 0 && duration > 0) totalBitrate = MediaEntityKt.estimateBitRate(this)
        // The container gives only the total; the audio share is taken as a typical AAC stream,
        // at most half of the total, and the video gets the rest.
        audioBitrate = if (hasAudioTrack) minOf(AUDIO_BITRATE, totalBitrate / 2) else 0
        // A total of 2,000,000 with audio splits into 128,000 audio and 1,872,000 video. A total
        // of 200,000 splits into 100,000 each.
        videoBitrate = totalBitrate - audioBitrate
    }

    /**
     * Renames the file in its folder to [name] plus the old extension and keeps the media store
     * entry on the new path. Returns false when the target exists or the rename fails.
     */
    fun renameTo(name: String): Boolean {
        val file = File(path)
        val ext = file.extension
        // If the file has no extension, the name is used as given. Otherwise "a.mp4" renamed to
        // "b" becomes "b.mp4".
        val target = File(file.parentFile, if (ext.isEmpty()) name else "$name.$ext")
        // The file is renamed before any field changes, so a failure leaves the entity untouched.
        if (!file.exists() || target.exists() || !file.renameTo(target)) return false
        // The store is queried while the entity still describes the old file.
        val storeUri = MediaEntityKt.queryInMediaStore(this)
        path = target.absolutePath
        fullName = target.name
        simpleName = target.nameWithoutExtension
        // Clearing title makes it fall back to the new simpleName.
        title = ""
        // Content URIs are kept as they are. Only a file URI is rebuilt from the new path.
        if (uri.isFileUri) uri = Uri.fromFile(target)
        try {
            if (storeUri != null) {
                val values = ContentValues().apply {
                    put(MediaStore.MediaColumns.DATA, path)
                    put(MediaStore.MediaColumns.DISPLAY_NAME, fullName)
                }
                AppHolder.context.contentResolver.update(storeUri, values, null, null)
            } else {
                MediaEntityKt.insertToMediaStore(this)
            }
        } catch (e: Exception) {
            // A failed media store update still returns true, because the file itself was renamed.
            logDebug("MediaEntity", "media store update after rename failed: ${e.message}")
        }
        return true
    }

    /** Opens the system share sheet for this file. */
    fun shareMedia() {
        // Other apps cannot read file:// URIs, so the media store entry is shared when there is one.
        val shareUri = (if (uri.isFileUri) MediaEntityKt.queryInMediaStore(this) else null) ?: uri
        val send = Intent(Intent.ACTION_SEND).apply {
            type = mediaType.mimeType
            putExtra(Intent.EXTRA_STREAM, shareUri)
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
        // NEW_TASK is required because an application context, not an activity, starts the
        // chooser.
        val chooser = Intent.createChooser(send, null).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        AppHolder.context.startActivity(chooser)
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is MediaEntity) return false
        // Title, bit rates and the audio flag are left out of equality.
        return uri == other.uri && path == other.path && fullName == other.fullName &&
            simpleName == other.simpleName && size == other.size && duration == other.duration &&
            width == other.width && height == other.height && rotation == other.rotation
    }

    override fun hashCode(): Int {
        // The hash uses a subset of the fields equals compares, so equal entities hash equally.
        var result = uri.hashCode()
        result = 31 * result + path.hashCode()
        result = 31 * result + fullName.hashCode()
        result = 31 * result + size.hashCode()
        result = 31 * result + duration.hashCode()
        return result
    }

    override fun toString(): String =
        "MediaEntity(uri=$uri, path=$path, fullName=$fullName, size=$size, duration=$duration, " +
            "width=$width, height=$height, rotation=$rotation, totalBitrate=$totalBitrate, hasAudioTrack=$hasAudioTrack)"

    override fun describeContents(): Int = 0

    /**
     * The write order must match createFromParcel field by field.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeParcelable(uri, flags)
        dest.writeString(path)
        dest.writeString(fullName)
        dest.writeString(simpleName)
        dest.writeString(title)
        dest.writeLong(size)
        dest.writeLong(duration)
        dest.writeInt(width)
        dest.writeInt(height)
        dest.writeInt(rotation)
        dest.writeInt(totalBitrate)
        dest.writeInt(videoBitrate)
        dest.writeInt(audioBitrate)
        dest.writeInt(if (hasAudioTrack) 1 else 0)
    }

    companion object {
        /**
         * "gif" sits here, so GIF files count as images.
         */
        private val IMAGE_EXTENSIONS = setOf("gif", "jpg", "jpeg", "png", "webp", "bmp", "heic")
        private val AUDIO_EXTENSIONS = setOf("mp3", "aac", "m4a", "wav", "flac", "ogg", "oga", "opus", "amr", "wma")

        /** Audio bit rate assumed for a file with an audio track (AAC stereo, 128 kbit/s). */
        private const val AUDIO_BITRATE = 128_000

        @JvmField
        val CREATOR = object : Parcelable.Creator<MediaEntity> {
            override fun createFromParcel(source: Parcel): MediaEntity {
                // A missing Uri comes back as Uri.EMPTY, not null.
                val entity = MediaEntity(source.readParcelable(Uri::class.java.classLoader) ?: Uri.EMPTY)
                entity.path = source.readString() ?: ""
                entity.fullName = source.readString() ?: ""
                entity.simpleName = source.readString() ?: ""
                // Title was written through its getter, so an empty title comes back stored as the
                // simpleName of that moment.
                entity.title = source.readString() ?: ""
                entity.size = source.readLong()
                entity.duration = source.readLong()
                entity.width = source.readInt()
                entity.height = source.readInt()
                entity.rotation = source.readInt()
                entity.totalBitrate = source.readInt()
                entity.videoBitrate = source.readInt()
                entity.audioBitrate = source.readInt()
                entity.hasAudioTrack = source.readInt() == 1
                return entity
            }

            override fun newArray(size: Int): Array<MediaEntity?> = arrayOfNulls(size)
        }
    }
}
