// Stand-in for the phone's media framework (the part that reads media files): answers from Debian's
// `ffprobe` (stream facts) and `ffmpeg` (one frame as PNG). Used by the device-media shadows and the
// MediaStore provider in this folder; test side only.
package com.selletra.video.device;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class Ffprobe {

    /** What ffprobe says about one file; -1 / null = unknown. */
    static final class Info {
        long durationMs = -1;
        int width = -1;
        int height = -1;
        /** Clockwise degrees, as Android reports it (0, 90, 180, 270). */
        int rotation;
        long bitRate = -1;
        boolean hasVideo;
        boolean hasAudio;
        int tracks;
        String mimeType;
        String frameRate;
        int frameCount = -1;
        String title;
        String artist;
        String album;
        String date;
    }

    private static final Map<String, Info> cache = new HashMap<>();

    private Ffprobe() {}

    /** Probes a file; null when ffprobe can't read it as media. Results are cached per path/size/mtime. */
    static Info probe(File file) {
        if (file == null || !file.isFile() || !file.canRead()) return null;
        String key = file.getAbsolutePath() + '|' + file.length() + '|' + file.lastModified();
        synchronized (cache) {
            if (cache.containsKey(key)) return cache.get(key);
        }
        Info info = null;
        try {
            byte[] out = run(Arrays.asList("ffprobe", "-v", "error", "-print_format", "json",
                    "-show_format", "-show_streams", file.getAbsolutePath()));
            if (out != null) info = parse(new JSONObject(new String(out, "UTF-8")));
        } catch (IOException | JSONException e) {
            info = null;
        }
        synchronized (cache) {
            cache.put(key, info);
        }
        return info;
    }

    private static Info parse(JSONObject json) {
        JSONObject format = json.optJSONObject("format");
        JSONArray streams = json.optJSONArray("streams");
        if (format == null || streams == null || streams.length() == 0) return null;
        Info info = new Info();
        info.tracks = streams.length();
        double seconds = format.optDouble("duration", Double.NaN);
        if (!Double.isNaN(seconds)) info.durationMs = Math.round(seconds * 1000);
        info.bitRate = format.optLong("bit_rate", -1);
        JSONObject tags = format.optJSONObject("tags");
        if (tags == null) tags = new JSONObject();
        info.title = tags.optString("title", null);
        info.artist = tags.optString("artist", null);
        info.album = tags.optString("album", null);
        info.date = androidDate(tags.optString("creation_time", null));
        for (int i = 0; i < streams.length(); i++) {
            JSONObject s = streams.optJSONObject(i);
            String type = s.optString("codec_type");
            JSONObject disposition = s.optJSONObject("disposition");
            boolean coverArt = disposition != null && disposition.optInt("attached_pic") == 1;
            if ("audio".equals(type)) {
                info.hasAudio = true;
            } else if ("video".equals(type) && !coverArt && !info.hasVideo) {
                info.hasVideo = true;
                info.width = s.optInt("width", -1);
                info.height = s.optInt("height", -1);
                info.rotation = rotation(s);
                info.frameRate = frameRate(s.optString("avg_frame_rate", ""));
                info.frameCount = s.optInt("nb_frames", -1);
                if (info.durationMs < 0 && !Double.isNaN(s.optDouble("duration", Double.NaN))) {
                    info.durationMs = Math.round(s.optDouble("duration") * 1000);
                }
            }
        }
        info.mimeType = mimeType(format.optString("format_name"), tags.optString("major_brand", ""), info.hasVideo);
        return info;
    }

    /** ffprobe's display-matrix rotation is counter-clockwise; the old "rotate" tag is clockwise like Android. */
    private static int rotation(JSONObject stream) {
        JSONArray sideData = stream.optJSONArray("side_data_list");
        if (sideData != null) {
            for (int i = 0; i < sideData.length(); i++) {
                JSONObject sd = sideData.optJSONObject(i);
                if (sd != null && sd.has("rotation")) {
                    int ccw = (int) Math.round(sd.optDouble("rotation", 0));
                    return ((-ccw) % 360 + 360) % 360;
                }
            }
        }
        JSONObject tags = stream.optJSONObject("tags");
        int cw = tags == null ? 0 : tags.optInt("rotate", 0);
        return (cw % 360 + 360) % 360;
    }

    private static String frameRate(String ratio) {
        String[] p = ratio.split("/");
        try {
            double fps = p.length == 2 ? Double.parseDouble(p[0]) / Double.parseDouble(p[1]) : Double.parseDouble(ratio);
            if (Double.isNaN(fps) || Double.isInfinite(fps) || fps <= 0) return null;
            return String.valueOf((float) fps);
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /** "2024-01-02T03:04:05.000000Z" -> "20240102T030405.000Z" (Android's METADATA_KEY_DATE form). */
    private static String androidDate(String creationTime) {
        if (creationTime == null || creationTime.length() < 19) return null;
        String d = creationTime;
        return d.substring(0, 4) + d.substring(5, 7) + d.substring(8, 10) + 'T'
                + d.substring(11, 13) + d.substring(14, 16) + d.substring(17, 19) + ".000Z";
    }

    private static String mimeType(String formatName, String brand, boolean video) {
        String f = formatName == null ? "" : formatName;
        if (f.startsWith("mov,mp4")) {
            if (brand.startsWith("3gp")) return video ? "video/3gpp" : "audio/3gpp";
            if (brand.startsWith("qt")) return "video/quicktime";
            return video ? "video/mp4" : "audio/mp4";
        }
        if (f.contains("webm") && f.contains("matroska")) return video ? "video/webm" : "audio/webm";
        switch (f) {
            case "avi": return "video/avi";
            case "flv": return "video/x-flv";
            case "mpegts": return "video/mp2ts";
            case "mpeg": return "video/mpeg";
            case "mp3": return "audio/mpeg";
            case "aac": return "audio/aac";
            case "wav": return "audio/x-wav";
            case "ogg": return video ? "video/ogg" : "audio/ogg";
            case "flac": return "audio/flac";
            case "amr": return "audio/amr";
            case "gif": return "image/gif";
            case "png_pipe": return "image/png";
            case "jpeg_pipe": return "image/jpeg";
            case "webp_pipe": return "image/webp";
            default: return null;
        }
    }

    /** One frame at timeUs (negative = start), decoded; fitted into maxW x maxH when both > 0. Null when none. */
    static Bitmap frame(File file, long timeUs, int maxW, int maxH, Bitmap.Config config) {
        byte[] png = framePng(file, Math.max(0, timeUs), maxW, maxH);
        if (png == null && timeUs > 0) {
            // past the end: the last frame, as a phone's retriever gives the last sync frame
            Info info = probe(file);
            if (info != null && info.durationMs > 0) {
                png = framePng(file, Math.max(0, info.durationMs * 1000 - 100_000), maxW, maxH);
            }
        }
        if (png == null) return null;
        BitmapFactory.Options opts = new BitmapFactory.Options();
        if (config != null) opts.inPreferredConfig = config;
        return BitmapFactory.decodeByteArray(png, 0, png.length, opts);
    }

    private static byte[] framePng(File file, long timeUs, int maxW, int maxH) {
        List<String> cmd = new ArrayList<>(Arrays.asList("ffmpeg", "-nostdin", "-v", "error",
                "-ss", String.format(Locale.ROOT, "%.6f", timeUs / 1_000_000.0), "-i", file.getAbsolutePath(),
                "-frames:v", "1"));
        if (maxW > 0 && maxH > 0) {
            cmd.add("-vf");
            cmd.add("scale=w=" + maxW + ":h=" + maxH + ":force_original_aspect_ratio=decrease");
        }
        cmd.addAll(Arrays.asList("-f", "image2pipe", "-vcodec", "png", "-"));
        try {
            byte[] out = run(cmd);
            return out == null || out.length == 0 ? null : out;
        } catch (IOException e) {
            return null;
        }
    }

    /** Runs a command; its stdout, or null when it fails. */
    private static byte[] run(List<String> cmd) throws IOException {
        // A phone's media framework reads files in-process; here each probe and frame starts an
        // ffprobe or ffmpeg process found on the PATH, with stderr thrown away. A run longer than
        // 60 seconds, an interrupt or a nonzero exit gives null, and a missing tool makes start
        // throw an IOException that the callers also turn into null, so it looks like unreadable
        // media.
        Process p = new ProcessBuilder(cmd).redirectError(ProcessBuilder.Redirect.DISCARD).start();
        p.getOutputStream().close();
        byte[] out;
        try (InputStream in = p.getInputStream()) {
            out = in.readAllBytes();
        }
        try {
            if (!p.waitFor(60, TimeUnit.SECONDS)) {
                p.destroyForcibly();
                return null;
            }
        } catch (InterruptedException e) {
            p.destroyForcibly();
            Thread.currentThread().interrupt();
            return null;
        }
        return p.exitValue() == 0 ? out : null;
    }

    /**
     * The file behind a uri: file: and plain paths as they are, content: through the provider's _data column.
     * Null when there is no such path (then use {@link #copyToTemp}).
     */
    static File pathOf(Context context, Uri uri) {
        String scheme = uri.getScheme();
        if (scheme == null || ContentResolver.SCHEME_FILE.equals(scheme)) {
            return uri.getPath() == null ? null : new File(uri.getPath());
        }
        if (!ContentResolver.SCHEME_CONTENT.equals(scheme)) return null;
        try (Cursor c = context.getContentResolver().query(uri, new String[] {"_data"}, null, null, null)) {
            if (c != null && c.moveToFirst() && !c.isNull(0)) {
                File f = new File(c.getString(0));
                if (f.canRead()) return f;
            }
        } catch (RuntimeException e) {
            // provider without a _data column
        }
        return null;
    }

    /** Copies what the resolver opens for uri into a temporary file (caller deletes it). */
    static File copyToTemp(Context context, Uri uri) throws IOException {
        try (InputStream in = context.getContentResolver().openInputStream(uri)) {
            if (in == null) throw new FileNotFoundException(uri.toString());
            return copyToTemp(context, in);
        }
    }

    static File copyToTemp(Context context, InputStream in) throws IOException {
        File tmp = File.createTempFile("device-media", ".bin", context.getCacheDir());
        try (OutputStream out = new FileOutputStream(tmp)) {
            in.transferTo(out);
        }
        return tmp;
    }
}
