// Stand-in for the phone's android.media.MediaMetadataRetriever (a Robolectric shadow, named in
// robolectric.properties so it replaces Robolectric's own): metadata comes from Debian's `ffprobe`,
// frames from `ffmpeg` (PNG, decoded by BitmapFactory). Works on real files: paths, file: and content:
// uris (through the provider's _data column, else a temporary copy), file descriptors, MediaDataSource.
package com.selletra.video.device;

import static android.media.MediaMetadataRetriever.*;

import android.content.ContentResolver;
import android.content.Context;
import android.graphics.Bitmap;
import android.media.MediaDataSource;
import android.media.MediaMetadataRetriever;
import android.media.MediaMetadataRetriever.BitmapParams;
import android.net.Uri;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.util.Map;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Answers the retriever's calls from real files: each setDataSource form resolves its source to a
 * readable file, or copies it to a temporary one, and open probes that file with Ffprobe, keeping
 * the file, the probe result and any copy. extractMetadata and the frame methods answer from that
 * state until release deletes the copy.
 */
@Implements(MediaMetadataRetriever.class)
public class ShadowFfprobeMetadataRetriever {

    private File file;
    private File tempCopy;
    private Ffprobe.Info info;

    @Implementation
    protected void setDataSource(String path) {
        if (path == null) throw new IllegalArgumentException("null path");
        Uri uri = Uri.parse(path);
        if (ContentResolver.SCHEME_FILE.equals(uri.getScheme())) path = uri.getPath();
        else if (uri.getScheme() != null) {
            setDataSource(path, (Map<String, String>) null);
            return;
        }
        open(new File(path), null);
    }

    /**
     * Schemes other than none, file and content, such as http, throw here, unlike Android's
     * retriever, which reads them from the network and sends the headers.
     */
    @Implementation
    protected void setDataSource(String uri, Map<String, String> headers) {
        Uri u = Uri.parse(uri);
        if (u.getScheme() == null || ContentResolver.SCHEME_FILE.equals(u.getScheme())) {
            setDataSource(u.getPath());
            return;
        }
        if (ContentResolver.SCHEME_CONTENT.equals(u.getScheme())) {
            setDataSource(RuntimeEnvironment.getApplication(), u);
            return;
        }
        // no network on this device
        throw new IllegalArgumentException("setDataSource failed: no network source " + uri);
    }

    @Implementation
    protected void setDataSource(Context context, Uri uri) {
        if (uri == null) throw new IllegalArgumentException("null uri");
        File path = Ffprobe.pathOf(context, uri);
        if (path != null) {
            open(path, null);
            return;
        }
        try {
            File tmp = Ffprobe.copyToTemp(context, uri);
            open(tmp, tmp);
        } catch (IOException | SecurityException e) {
            throw new IllegalArgumentException("setDataSource failed: " + uri, e);
        }
    }

    @Implementation
    protected void setDataSource(FileDescriptor fd, long offset, long length) {
        if (fd == null || !fd.valid()) throw new IllegalArgumentException("invalid fd");
        // the stream is not closed: that would close the caller's descriptor
        FileChannel channel = new FileInputStream(fd).getChannel();
        try {
            File tmp = File.createTempFile("device-media", ".bin", RuntimeEnvironment.getApplication().getCacheDir());
            try (FileChannel out = new FileOutputStream(tmp).getChannel()) {
                long end = Math.min(channel.size(), offset + Math.max(0, length));
                for (long pos = offset; pos < end; ) {
                    long n = channel.transferTo(pos, end - pos, out);
                    if (n <= 0) break;
                    pos += n;
                }
            }
            open(tmp, tmp);
        } catch (IOException e) {
            throw new IllegalArgumentException("setDataSource failed", e);
        }
    }

    @Implementation
    protected void setDataSource(FileDescriptor fd) {
        setDataSource(fd, 0, Long.MAX_VALUE);
    }

    @Implementation
    protected void setDataSource(MediaDataSource source) {
        try {
            File tmp = File.createTempFile("device-media", ".bin", RuntimeEnvironment.getApplication().getCacheDir());
            try (FileOutputStream out = new FileOutputStream(tmp)) {
                byte[] buf = new byte[64 * 1024];
                long pos = 0;
                int n;
                while ((n = source.readAt(pos, buf, 0, buf.length)) > 0) {
                    out.write(buf, 0, n);
                    pos += n;
                }
            }
            open(tmp, tmp);
        } catch (IOException e) {
            throw new IllegalArgumentException("setDataSource failed", e);
        }
    }

    private void open(File f, File temp) {
        dropTemp();
        if (!f.isFile() || !f.canRead()) {
            if (temp != null) temp.delete();
            throw new IllegalArgumentException("setDataSource failed: can't read " + f);
        }
        Ffprobe.Info probed = Ffprobe.probe(f);
        if (probed == null) {
            if (temp != null) temp.delete();
            // what the native retriever throws for a file it can't parse
            throw new RuntimeException("setDataSource failed: status = 0x80000000");
        }
        file = f;
        tempCopy = temp;
        info = probed;
    }

    @Implementation
    protected String extractMetadata(int keyCode) {
        Ffprobe.Info i = info;
        if (i == null) return null;
        switch (keyCode) {
            case METADATA_KEY_DURATION: return i.durationMs < 0 ? null : String.valueOf(i.durationMs);
            case METADATA_KEY_NUM_TRACKS: return String.valueOf(i.tracks);
            case METADATA_KEY_MIMETYPE: return i.mimeType;
            case METADATA_KEY_HAS_AUDIO: return i.hasAudio ? "yes" : null;
            case METADATA_KEY_HAS_VIDEO: return i.hasVideo ? "yes" : null;
            case METADATA_KEY_VIDEO_WIDTH: return i.hasVideo && i.width > 0 ? String.valueOf(i.width) : null;
            case METADATA_KEY_VIDEO_HEIGHT: return i.hasVideo && i.height > 0 ? String.valueOf(i.height) : null;
            case METADATA_KEY_VIDEO_ROTATION: return i.hasVideo ? String.valueOf(i.rotation) : null;
            case METADATA_KEY_BITRATE: return i.bitRate < 0 ? null : String.valueOf(i.bitRate);
            case METADATA_KEY_CAPTURE_FRAMERATE: return i.hasVideo ? i.frameRate : null;
            case METADATA_KEY_VIDEO_FRAME_COUNT: return i.hasVideo && i.frameCount > 0 ? String.valueOf(i.frameCount) : null;
            case METADATA_KEY_TITLE: return i.title;
            case METADATA_KEY_ARTIST: return i.artist;
            case METADATA_KEY_ALBUM: return i.album;
            case METADATA_KEY_DATE: return i.date;
            default: return null;
        }
    }

    /**
     * The option argument is ignored here and in every frame method below, so all seek options
     * reach the same Ffprobe.frame call; Android uses it to choose a sync or closest frame.
     */
    @Implementation
    protected Bitmap getFrameAtTime(long timeUs, int option, BitmapParams params) {
        return frame(timeUs, -1, -1, params);
    }

    @Implementation
    protected Bitmap getFrameAtTime(long timeUs, int option) {
        return frame(timeUs, -1, -1, null);
    }

    @Implementation
    protected Bitmap getFrameAtTime(long timeUs) {
        return frame(timeUs, -1, -1, null);
    }

    @Implementation
    protected Bitmap getFrameAtTime() {
        return frame(-1, -1, -1, null);
    }

    @Implementation
    protected Bitmap getScaledFrameAtTime(long timeUs, int option, int dstWidth, int dstHeight, BitmapParams params) {
        if (dstWidth <= 0 || dstHeight <= 0) throw new IllegalArgumentException("invalid dst size");
        return frame(timeUs, dstWidth, dstHeight, params);
    }

    @Implementation
    protected Bitmap getScaledFrameAtTime(long timeUs, int option, int dstWidth, int dstHeight) {
        return getScaledFrameAtTime(timeUs, option, dstWidth, dstHeight, null);
    }

    private Bitmap frame(long timeUs, int w, int h, BitmapParams params) {
        if (file == null) throw new IllegalStateException("No data source");
        if (!info.hasVideo) return null;
        return Ffprobe.frame(file, timeUs, w, h, params == null ? null : params.getPreferredConfig());
    }

    /**
     * Always null in this stub, unlike Android, which returns the embedded artwork bytes when the
     * file has any.
     */
    @Implementation
    protected byte[] getEmbeddedPicture() {
        return null;
    }

    @Implementation
    protected void release() {
        dropTemp();
        file = null;
        info = null;
    }

    @Implementation
    protected void close() {
        release();
    }

    private void dropTemp() {
        if (tempCopy != null) tempCopy.delete();
        tempCopy = null;
    }
}
