/*
 * Helpers around MediaEntity for output sizing, bit-rate estimates, building entities from URIs or
 * files, registering files with the media store, and duration analytics. fitSize scales the
 * shorter side to a target length and then applies rotatedSize for quarter-turn rotations. Both
 * bit-rate estimates fall back to width × height × 7.5 when no estimate is made, but rethrow in
 * debug builds. uriToMediaEntity sends file URIs through fileToMediaEntity, which can load
 * metadata and then call insertToMediaStore; other URIs are read through DocumentFile. The report
 * methods map a millisecond duration to a bucket tag for one analytics event.
 */
package com.selletra.video.picker;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.util.Size;

import androidx.core.net.UriKt;
import androidx.documentfile.provider.DocumentFile;

import com.selletra.video.analytics.Analytics;
import com.selletra.video.extension.ExtensionKt;
import com.selletra.video.extension.UriPathKt;
import com.selletra.video.mydocuments.MediaStoreHelper;
import com.library.common.base.AppHolder;
import com.library.util.AndroidUtilsKt;
import com.library.util.ResourceUtilKt;

import java.io.File;

import kotlin.io.FilesKt;
import kotlin.math.MathKt;
import kotlin.text.StringsKt;

public final class MediaEntityKt {
    public static final Size
    entityFitSize(MediaEntity entity, int targetLength) {
        return fitSize(entity.getWidth(), entity.getHeight(), targetLength, entity.getRotation());
    }
    
    public static final Size
    fitSize(int srcWidth, int srcHeight, int targetLength, int rotation) {
        // A non-positive target or source dimension gives null instead of a size, so callers must
        // handle null.
        if (targetLength <= 0 || srcWidth <= 0 || srcHeight <= 0)
            return null;
        int scaledWidth;
        int scaledHeight;
        // The shorter side becomes targetLength and the longer one is scaled by truncating integer
        // division; a square source takes the else branch and becomes targetLength on both sides.
        // Example: 1920×1080 at 720 gives 1920*720/1080 = 1280 wide and 720 high, before makeEven.
        if (srcWidth > srcHeight) {
            scaledWidth = srcWidth * targetLength / srcHeight;
            scaledHeight = targetLength;
        } else {
            scaledHeight = srcHeight * targetLength / srcWidth;
            scaledWidth = targetLength;
        }
        scaledWidth = ExtensionKt.makeEven(scaledWidth, true);
        scaledHeight = ExtensionKt.makeEven(scaledHeight, true);
        // A negative rotation keeps the unrotated size; rotation 90 turns 1280×720 into 720×1280,
        // while 0 or 180 keep it.
        return rotation < 0 ? new Size(scaledWidth, scaledHeight) : rotatedSize(rotation, scaledWidth, scaledHeight);
    }
    
    public static final Size
    rotatedSize(int rotatedDegrees, int sourceWidth, int sourceHeight) {
        // degrees/90 is integer division, so only an odd quotient swaps: 90, 135 and 270 swap,
        // while 45, 180 and 360 do not.
        return rotatedDegrees < 0 || rotatedDegrees / 90 % 2 == 0 ? new Size(sourceWidth, sourceHeight) : new Size(sourceHeight, sourceWidth);
    }
    
    public static final int
    estimateBitRateForSize(MediaEntity entity, int targetWidth, int targetHeight, int totalBitRate) {
        // Example: 8,000,000 from 1920×1080 (2,073,600 pixels) to 1280×720 (921,600 pixels) scales
        // by about 0.444 and rounds to 3,555,556.
        float bitRate = totalBitRate;
        float targetPixels = targetWidth * targetHeight * 1.0F;
        Integer scaled;
        try {
            // Scale the bit rate by the ratio of target pixels to source pixels
            scaled = MathKt.roundToInt(bitRate * (targetPixels / (entity.getWidth() * entity.getHeight())));
        } catch (Exception e) {
            // Kotlin's roundToInt throws on NaN, which arises when target and source pixel counts
            // are both zero; release builds take the fallback instead.
            if (AppHolder.isDebug()) throw e;
            scaled = null;
        }
        // The fallback is 7.5 per source pixel: 1920×1080 gives 15,552,000, and a zero dimension
        // gives 0.
        return scaled != null ? scaled.intValue() : (int) (entity.getWidth() * 7.5 * entity.getHeight());
    }
    
    public static int
    estimateBitRateForSizeDefault(MediaEntity mediaEntity, int targetWidth, int targetHeight, int totalBitRate, int mask, Object marker) {
        // Bit 2 of the mask set: use the entity's own total bit rate
        if ((mask & 4) != 0) totalBitRate = mediaEntity.getTotalBitrate();
        return estimateBitRateForSize(mediaEntity, targetWidth, targetHeight, totalBitRate);
    }
    public static final int
    estimateBitRate(MediaEntity entity) {
        Integer estimated;
        // Example: 10,000,000 bytes over 20,000 ms is 80,000,000 bits over 20 s, so 4,000,000; the
        // int cast drops any fraction.
        try {
            // bytes * 8 divided by the duration in seconds; float division by a zero duration
            // throws nothing, so an unknown duration takes the fallback here.
            estimated = entity.getDuration() > 0 ? (int) ((entity.getSize() * 8f) / (entity.getDuration() / 1000f)) : null;
        } catch (Exception e) {
            if (AppHolder.isDebug()) throw e;
            estimated = null;
        }
        return estimated != null ? estimated.intValue() : (int) (entity.getWidth() * 7.5 * entity.getHeight());
    }
    
    
    public static final int
    minSize(MediaEntity entity) {
        return Math.min(entity.getWidth(), entity.getHeight());
    }
    
    public static final String
    resolutionName(MediaEntity entity, String originalName, Size resolution) {
        // Without a resolution the entity's own dimensions are used, so name clip at 1280×720
        // becomes clip_1280_720.
        return resolution == null ?
            originalName + '_' + entity.getWidth() + '_' + entity.getHeight()
            : originalName + '_' + resolution.getWidth() + '_' + resolution.getHeight();
    }
    
    public static final MediaEntity
    uriToMediaEntity(Uri uri) {
        // Mask 1 has bit 0 set, which overrides the false argument, so file URIs do load metadata
        // and are inserted into the media store.
        if (AndroidUtilsKt.isFileUri(uri)) return fileToMediaEntityDefault(UriKt.toFile(uri), false, 1, null);
        
        DocumentFile doc = DocumentFile.fromSingleUri(AppHolder.getContext(), uri);
        
        if (doc == null)
            return null;
        
        String name = doc.getName();
        if (name == null) name = ResourceUtilKt.getString2(android.R.string.untitled);
        // Only the last extension is removed: movie.final.mp4 becomes movie.final, and a name
        // without a dot stays whole.
        String simpleName = StringsKt.substringBeforeLast(name, ".", name);
        long size = doc.length();
        
        String path = UriPathKt.queryFilePath(uri);
        // An unresolved path becomes an empty string instead of null; this branch never calls
        // loadMetadata.
        if (path == null) path = "";
        
        AndroidUtilsKt.logDebug("QueryFilePath", "Path:" + path);
        
        MediaEntity entity = new MediaEntity(uri);
        entity.setPath(path);
        entity.setFullName(name);
        entity.setSimpleName(simpleName);
        entity.setSize(size);
        return entity;
    }
    
    public static final void
    insertToMediaStore(final MediaEntity entity) {
        Uri collectionUri = MediaStoreHelper.getCollectionUri(entity.getMediaType());
        ContentResolver contentResolver = AppHolder.getContext().getContentResolver();
        
        AndroidUtilsKt.logDebug("insertToMediaStore", "insert之前的文件路径：" + entity.getPath());
        
        // From API 30 up, the file is handed to the media scanner with its path and MIME type and
        // no completion callback, so the method returns before the scan ends; up to API 29 a row
        // is inserted directly.
        if (Build.VERSION.SDK_INT > 29) {
            MediaScannerConnection.scanFile(
                AppHolder.getContext(),
                new String[]{entity.getPath()},
                new String[]{entity.getMediaType().getMimeType()}, null
                                           );
        } else {
            ContentValues values = MediaStoreHelper.createContentValues(
                entity.getMediaType(), entity.getFullName(),
                entity.getPath(), entity.getDuration()
                                                      );
            
            Uri insertedUri;
            try {
                // An insert failure is logged through InsertErrorLogger and leaves insertedUri
                // null for the log line below; nothing is rethrown.
                insertedUri = contentResolver.insert(collectionUri, values);
            } catch (Exception e) {
                InsertErrorLogger.INSTANCE.invoke(e);
                insertedUri = null;
            }
            AndroidUtilsKt.logDebug("insertToMediaStore", "insertToMediaStore结果，uri：" + insertedUri);
        }
    }
    
    /**
     * Any odd mask forces loading; an even mask keeps includeMetadata as passed.
     */
    public static MediaEntity
    fileToMediaEntityDefault(final File file, boolean includeMetadata, int mask, Object marker) {
        // Bit 0 of the mask set: load metadata by default
        return fileToMediaEntity(file, (mask & 1) != 0 ? true : includeMetadata);
    }
    public static final MediaEntity
    fileToMediaEntity(File file, boolean loadMetadata) {
        MediaEntity it = new MediaEntity(Uri.fromFile(file));
        
        String absolutePath = file.getAbsolutePath();
        it.setPath(absolutePath);
        
        String name = file.getName();
        it.setFullName(name);
        
        String simpleName = FilesKt.getNameWithoutExtension(file);
        it.setSimpleName(simpleName);
        
        it.setSize(file.length());
        
        if (loadMetadata) {
            it.loadMetadata();
            // Insertion follows loadMetadata because insertToMediaStore reads the entity's media
            // type and duration.
            insertToMediaStore(it);
        }
        return it;
    }
    
    public static final Uri
    queryInMediaStore(MediaEntity entity) {
        return MediaStoreHelper.queryMediaUri(entity.getMediaType(), entity.getPath());
    }
    
    public static final void
    reportVideoDuration(MediaEntity entity) {
        String tag;
        
        long duration = entity.getDuration();
        
        // Ranges are milliseconds and share their edges, and the first match wins: exactly 300,000
        // ms is Lt5m, 420,000 ms is Lt10m, and a negative duration falls through to Gt60m.
        if (0L <= duration && 300000L >= duration) {
            tag = "Lt5m";
        } else if (300000L <= duration && 600000L >= duration) {
            tag = "Lt10m";
        } else if (600000L <= duration && 1800000L >= duration) {
            tag = "Lt30m";
        } else if (1800000L <= duration && 3600000L >= duration) {
            tag = "Lt60m";
        } else {
            tag = "Gt60m";
        }
        Analytics.logEventDefault("VideoDuration_" + tag);
    }
    
    public static final void
    reportTrimCutDuration(long duration, boolean isTrim) {
        String tag;
        
        // Same first-match rule: 60,000 ms is Lt1m, a 90,000 ms trim logs TrimDuration_Lt2m, and
        // anything above 600,000 ms or negative is Gt10m.
        if (0L <= duration && 60000L >= duration) {
            tag = "Lt1m";
        } else if (60000L <= duration && 120000 >= duration) {
            tag = "Lt2m";
        } else if (120000 <= duration && 300000L >= duration) {
            tag = "Lt5m";
        } else if (300000L <= duration && 600000L >= duration) {
            tag = "Lt10m";
        } else {
            tag = "Gt10m";
        }
        Analytics.logEventDefault((isTrim ? "Trim" : "Cut") + "Duration_" + tag);
    }
}
