/*
 * Builds the ContentValues and collection URIs that FileCreator and other callers need to work
 * with MediaStore. It also finds a media row from a file's absolute path. Every method switches on
 * MediaType so that video, audio and image use their own collection's column constants. Collection
 * URIs come from StorageDirs, so they target the volume chosen there for the running Android
 * version.
 */
package com.selletra.video.mydocuments;

import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import com.library.util.AndroidUtilsKt;
import com.library.common.base.AppHolder;

import kotlin.NoWhenBranchMatchedException;

public final class MediaStoreHelper {
    
    /**
     * Returns the prebuilt collection URI for the kind. An unknown constant throws instead of
     * returning null.
     */
    public static final Uri getCollectionUri(MediaType type) {
        switch (type) {
            case VIDEO:
                return StorageDirs.instance.getVideoUri();
            case AUDIO:
                return StorageDirs.instance.getAudioUri();
            case IMAGE:
                return StorageDirs.instance.getImageUri();
            default:
                throw new NoWhenBranchMatchedException();
        }
    }
    
    /**
     * Describes a file by absolute path for an insert. Only VIDEO records selfDuration; audio and
     * image ignore it.
     */
    public static final ContentValues createContentValues(MediaType type, String displayName, String path,
                                                        long selfDuration) {
        ContentValues values = new ContentValues();
        
        switch (type) {
            case VIDEO:
                values.put(MediaStore.Video.Media.DISPLAY_NAME, displayName);
                values.put(MediaStore.Video.Media.DATA, path);
                // The duration is stored as given, with no unit conversion.
                values.put(MediaStore.Video.Media.DURATION, Long.valueOf(selfDuration));
                break;
            case AUDIO:
                values.put(MediaStore.Audio.Media.DISPLAY_NAME, displayName);
                values.put(MediaStore.Audio.Media.DATA, path);
                break;
            case IMAGE:
                values.put(MediaStore.Images.Media.DISPLAY_NAME, displayName);
                values.put(MediaStore.Images.Media.DATA, path);
                break;
            // An unmatched type yields empty values rather than an error, unlike getCollectionUri.
            default:
                break;
        }
        
        return values;
    }
    
    /**
     * Describes a new item by display name and relative path, so MediaStore decides where the file
     * goes. FileCreator uses this on Android 11 and later, passing for example "clip.mp4" and
     * "Movies/BetterVideo/Cutter".
     */
    public static final ContentValues createRelativePathValues(
            MediaType type,
            String displayName,
            String dirName
    ) {
        ContentValues values = new ContentValues();
        
        switch (type) {
            case VIDEO:
                values.put(MediaStore.Video.Media.DISPLAY_NAME, displayName);
                values.put(MediaStore.Video.Media.RELATIVE_PATH, dirName);
                break;
            case AUDIO:
                values.put(MediaStore.Audio.Media.DISPLAY_NAME, displayName);
                values.put(MediaStore.Audio.Media.RELATIVE_PATH, dirName);
                break;
            case IMAGE:
                values.put(MediaStore.Images.Media.DISPLAY_NAME, displayName);
                values.put(MediaStore.Images.Media.RELATIVE_PATH, dirName);
                break;
            default:
                break;
        }
        
        return values;
    }
    
    /**
     * Looks up a row whose DATA column equals the given absolute path and turns its _id into an
     * item URI. For example, a match with _id 42 in the video collection gives the video
     * collection URI with /42 appended.
     */
    public static final Uri queryMediaUri(MediaType mediaType, String file) {
        Uri collectionUri = getCollectionUri(mediaType);
        String dataColumn;
        switch (mediaType) {
            case VIDEO:
                dataColumn = MediaStore.Video.Media.DATA;
                break;
            case AUDIO:
                dataColumn = MediaStore.Audio.Media.DATA;
                break;
            case IMAGE:
                dataColumn = MediaStore.Images.Media.DATA;
                break;
            default:
                throw new NoWhenBranchMatchedException();
        }
        
        Uri uri = null;
        try (Cursor cursor = AppHolder.getApplication().getContentResolver()
                .query(collectionUri, new String[]{"_id"}, dataColumn + "=?", new String[]{file}, null)) {
            if (cursor != null) {
                // Only the first matching row is used; no match, or a null cursor, leaves the
                // result null.
                uri = cursor.moveToFirst()
                        ? ContentUris.withAppendedId(collectionUri, cursor.getLong(cursor.getColumnIndex("_id")))
                        : null;
            }
        }
        AndroidUtilsKt.logDebug("queryInMedia", "queryInMedia uri:" + uri + " file:" + file);
        return uri;
    }
}
