/*
 * Gives each media output a concrete java.io.File, preferring a path assigned by MediaStore and
 * otherwise a unique name inside the given directory. On Android 11 and later, createFile inserts
 * a row into the collection for the media kind, using the display name and relative path built by
 * MediaStoreHelper. It then opens and closes the new item and reads the row's DATA column to learn
 * the real file path. If any of those steps yields nothing, it falls back to the directory path.
 * The three public methods differ only in the MediaType they pass.
 */
package com.selletra.video.mydocuments;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import com.selletra.video.extension.ExtensionKt;
import com.library.util.AndroidUtilsKt;
import com.library.common.base.AppHolder;

import kotlin.NoWhenBranchMatchedException;
import kotlin.io.CloseableKt;

import java.io.File;

public final class FileCreator {
    
    /**
     * Shared instance; the private constructor keeps callers on this one object.
     */
    public final static FileCreator instance = new FileCreator();
    
    private FileCreator() {
    }
    
    public final File createVideoFile(String fileTitle, String extension, File dir, String dirName) {
        return createFile(fileTitle, extension, dir, dirName,
                MediaType.VIDEO);
    }
    
    public final File createAudioFile(String fileTitle, String extension, File dir, String dirName) {
        return createFile(fileTitle, extension, dir, dirName,
                MediaType.AUDIO);
    }
    
    public final File createImageFile(String fileTitle, String extension, File dir, String dirName) {
        return createFile(fileTitle, extension, dir, dirName,
                MediaType.IMAGE);
    }
    
    /**
     * dir and dirName should name the same folder: dir is the absolute directory used by the
     * fallback paths, while dirName is the MediaStore relative path, such as
     * Movies/BetterVideo/Cutter.
     */
    private File createFile(String fileTitle, String extension, File dir, String dirName, MediaType type) {
        // The extension should come without a leading dot; "clip" with "mp4" gives "clip.mp4", but
        // ".mp4" would give "clip..mp4".
        String fileName = fileTitle + "." + extension;
        
        // Strictly greater than Q (API 29), so Android 10 itself takes the plain-file branch
        // below.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.Q) {
            Uri uri;
            ContentValues values = MediaStoreHelper.createRelativePathValues(type, fileName, dirName);
            Uri collectionUri = MediaStoreHelper.getCollectionUri(type);
            ContentResolver contentResolver = AppHolder.getApplication().getContentResolver();
            try {
                uri = contentResolver.insert(collectionUri, values);
            } catch (Exception e) {
                // Debug builds surface insert failures; release builds treat them like a null
                // insert result and go to the fallback.
                if (AppHolder.isDebug()) throw e;
                uri = null;
            }
            
            if (uri != null) {
                AndroidUtilsKt.logDebug("FileCreator", "Android11流程createFile insert uri:" + uri);
                ParcelFileDescriptor descriptor;
                try {
                    // The descriptor is only opened in "rw" mode and closed again straight away;
                    // nothing is read or written through it, and failing to open it does not stop
                    // the path query.
                    descriptor = contentResolver.openFileDescriptor(uri, "rw");
                } catch (Exception e) {
                    AppHolder.isDebug();
                    descriptor = null;
                }
                if (descriptor != null) {
                    CloseableKt.closeFinally(descriptor, null);
                }
                
                String dataColumn = dataColumn(type);
                File result = null;
                // Reads back the absolute path MediaStore chose for the new row; MediaStore may
                // have changed the display name, so this path can differ from dir/fileName.
                try (Cursor cursor = contentResolver.query(uri, new String[]{dataColumn}, null, null, null)) {
                    if (cursor != null) {
                        try {
                            if (cursor.moveToFirst()) {
                                int columnIndex = cursor.getColumnIndex(dataColumn);
                                // A NULL DATA value leaves result null, which sends control to the
                                // fallback.
                                String path = cursor.isNull(columnIndex) ? null : cursor.getString(columnIndex);
                                AndroidUtilsKt.logDebug("FileCreator", "Android11流程createFile queryPath path:" + path);
                                if (path != null) result = new File(path);
                            }
                        } catch (Exception e) {
                            if (AppHolder.isDebug()) throw e;
                            result = null;
                        }
                    }
                }
                // Only a non-null path returns here; an empty cursor, a null path or a swallowed
                // query error all continue to the fallback below.
                if (result != null) return result;
            }
            // No usable MediaStore path: fall back to a plain file in the target directory, under a
            // name no existing file there has.
            File fallback = ExtensionKt.uniqueFile(new File(dir, fileName));
            AppHolder.logEvent("Q_ForceCreateFile");
            return fallback;
            
        } else {
            // Before Android 11 no MediaStore row is created here; the caller gets a free file
            // name in dir.
            File genFile = ExtensionKt.uniqueFile(new File(dir, fileName));
            AndroidUtilsKt.logDebug("FileCreator", "正常流程createFile()");
            return genFile;
        }
    }
    
    /**
     * Maps each media kind to its collection's DATA column, the column holding the file's absolute
     * path. The default branch cannot be reached with the three current constants.
     */
    private String dataColumn(MediaType type) {
        switch (type) {
            case VIDEO:
                return MediaStore.Video.Media.DATA;
            case AUDIO:
                return MediaStore.Audio.Media.DATA;
            case IMAGE:
                return MediaStore.Images.Media.DATA;
            default:
                throw new NoWhenBranchMatchedException();
        }
    }
}
