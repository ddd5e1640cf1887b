// Stand-in for the phone's media services, the part a launcher or test switches on: registers the MediaStore
// provider (authority "media", SQLite) and lets Robolectric's MediaPlayer prepare any readable file with its
// real duration (from `ffprobe`), on a shared storage emptied for each new store. Also puts existing files
// into the device's media store.
// MediaMetadataRetriever and MediaScannerConnection need no call: their shadows are named in
// robolectric.properties.
package com.selletra.video.device;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

public final class DeviceMedia {

    public static final String AUTHORITY = "media";

    /** The store of the previous test: closed when a new one is set up (keeps CloseGuard quiet). */
    private static MediaStoreProvider last;

    private DeviceMedia() {}

    /**
     * Call once per test (Robolectric resets providers and MediaPlayer state between tests) and once in the
     * launcher, before the app queries media: a new device, its store and shared storage empty. Calling it
     * again in the same test keeps the store's rows and files.
     */
    public static void install(Context context) {
        if (provider() == null) {
            if (last != null) last.shutdown();
            ShadowSharedStorage.clear(Environment.getExternalStorageDirectory());
            last = Robolectric.setupContentProvider(MediaStoreProvider.class, AUTHORITY);
        }
        ShadowMediaPlayer.setMediaInfoProvider(DeviceMedia::mediaInfo);
        // Native graphics loads on first use: here, on the caller's thread (the launcher's, a test's), not on
        // one of Glide's threads decoding a frame, where the JVM can abort ("Class not found: java/nio/FloatBuffer").
        Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888).copyPixelsToBuffer(ByteBuffer.allocate(4));
    }

    /** Adds (or re-scans) an existing video file in place; returns content://media/external/video/media/<id>. */
    public static Uri addVideo(Context context, File file) {
        return add(context, file, MediaStoreProvider.VIDEO);
    }

    /** Adds (or re-scans) an existing file of any kind, filed by its extension (video, image, audio, other). */
    public static Uri addFile(Context context, File file) {
        return add(context, file, MediaStoreProvider.mediaType(MediaStoreProvider.mimeFor(file.getName())));
    }

    /**
     * Copies a file into the device's shared storage (<external storage>/<relativePath>/, e.g. "DCIM/Camera";
     * null = Movies, Pictures, Music or Download by type) and adds it to the media store.
     */
    public static Uri importFile(Context context, File source, String relativePath) throws IOException {
        int type = MediaStoreProvider.mediaType(MediaStoreProvider.mimeFor(source.getName()));
        String rel = relativePath != null ? relativePath
                : type == MediaStoreProvider.VIDEO ? Environment.DIRECTORY_MOVIES
                : type == MediaStoreProvider.IMAGE ? Environment.DIRECTORY_PICTURES
                : type == MediaStoreProvider.AUDIO ? Environment.DIRECTORY_MUSIC
                : Environment.DIRECTORY_DOWNLOADS;
        File dir = new File(Environment.getExternalStorageDirectory(), rel);
        dir.mkdirs();
        File target = new File(dir, source.getName());
        Files.copy(source.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
        return add(context, target, type);
    }

    private static Uri add(Context context, File file, int type) {
        MediaStoreProvider store = provider();
        if (store == null) {
            install(context);
            store = provider();
        }
        Uri collection = collection(type);
        String path = file.getAbsolutePath();
        long id = store.findByPath(path);
        if (id >= 0) {
            store.rescan(id);
            return ContentUris.withAppendedId(collection, id);
        }
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DATA, path);
        return context.getContentResolver().insert(collection, values);
    }

    private static Uri collection(int type) {
        switch (type) {
            case MediaStoreProvider.VIDEO: return MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
            case MediaStoreProvider.IMAGE: return MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
            case MediaStoreProvider.AUDIO: return MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
            default: return MediaStore.Files.getContentUri("external");
        }
    }

    private static MediaStoreProvider provider() {
        Object p = ShadowContentResolver.getProvider(Uri.parse("content://" + AUTHORITY));
        return p instanceof MediaStoreProvider ? (MediaStoreProvider) p : null;
    }

    /** ShadowMediaPlayer's question "what is this data source?": its real duration, ready at once; null = unknown. */
    static ShadowMediaPlayer.MediaInfo mediaInfo(DataSource source) {
        String s = ReflectionHelpers.getField(source, "dataSource");
        if (s == null) return null;
        Context context = RuntimeEnvironment.getApplication();
        Uri uri = Uri.parse(s);
        String scheme = uri.getScheme();
        File file = null;
        File temp = null;
        try {
            // Only plain paths and file, content or android.resource uris are probed; any other
            // scheme, such as http, gives null here, though a real MediaPlayer can stream it.
            if (scheme == null || "file".equals(scheme)) {
                file = new File(scheme == null ? s : uri.getPath());
            } else if ("content".equals(scheme) || "android.resource".equals(scheme)) {
                file = Ffprobe.pathOf(context, uri);
                if (file == null) file = temp = Ffprobe.copyToTemp(context, uri);
            }
            Ffprobe.Info info = Ffprobe.probe(file);
            if (info == null || info.durationMs < 0) return null;
            return new ShadowMediaPlayer.MediaInfo((int) Math.min(Integer.MAX_VALUE, info.durationMs), 0);
        } catch (IOException | RuntimeException e) {
            return null;
        } finally {
            if (temp != null) temp.delete();
        }
    }
}
