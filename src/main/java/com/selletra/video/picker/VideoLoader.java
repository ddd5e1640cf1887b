/*
 * Reads the video collection from the media store, newest modified first, and turns each row into
 * a MediaEntity with a content URI. loadVideos owns the cursor and closes it through
 * try-with-resources. buildVideoList drops rows whose file is missing or whose duration is under
 * 100 ms. loadVideos returns null when the query gives no cursor or anything throws, and an empty
 * list when no row passes the filter.
 */
package com.selletra.video.picker;

import android.content.ContentUris;
import android.database.Cursor;
import android.net.Uri;

import com.selletra.video.mydocuments.StorageDirs;
import com.library.common.base.AppHolder;

import java.io.File;
import java.util.ArrayList;

import kotlin.io.FilesKt;

public final class VideoLoader {
    public static final VideoLoader INSTANCE = new VideoLoader();

    private VideoLoader() {
    }

    private final ArrayList<MediaEntity> buildVideoList(Cursor cursor) {
        ArrayList<MediaEntity> videoList;
        // Column indexes are looked up once before the loop; all seven columns are in the
        // projection that queryVideos requests.
        int idIndex = cursor.getColumnIndex("_id");
        int titleIndex = cursor.getColumnIndex("title");
        int dataIndex = cursor.getColumnIndex("_data");
        int sizeIndex = cursor.getColumnIndex("_size");
        int durationIndex = cursor.getColumnIndex("duration");
        int widthIndex = cursor.getColumnIndex("width");
        int heightIndex = cursor.getColumnIndex("height");
        videoList = new ArrayList<>();
        while (cursor.moveToNext()) {
            long duration = cursor.getLong(durationIndex);
            String path = cursor.getString(dataIndex);
            File file = null;
            try {
                // A null _data value makes new File throw, which leaves file null so the row is
                // skipped.
                file = new File(path);
            } catch (Exception e) {
                AppHolder.isDebug();
            }
            if (!(duration < 100 || file == null || !file.exists())) {
                // The row id is appended to the video collection URI, so the URI names the
                // media-store row and not the file path.
                Uri withAppendedId = ContentUris.withAppendedId(StorageDirs.instance.getVideoUri(), cursor.getLong(idIndex));
                MediaEntity mediaEntity = new MediaEntity(withAppendedId);
                mediaEntity.setPath(path);
                String name = file.getName();
                mediaEntity.setFullName(name);
                String title = cursor.getString(titleIndex);
                if (title == null) {
                    title = FilesKt.getNameWithoutExtension(file);
                }
                mediaEntity.setSimpleName(title);
                // A missing size becomes 0, and a missing width or height becomes -1, which
                // fitSize treats as unknown and answers with null.
                mediaEntity.setSize(cursor.isNull(sizeIndex) ? 0L : cursor.getLong(sizeIndex));
                mediaEntity.setDuration(duration);
                mediaEntity.setWidth(cursor.isNull(widthIndex) ? -1 : cursor.getInt(widthIndex));
                mediaEntity.setHeight(cursor.isNull(heightIndex) ? -1 : cursor.getInt(heightIndex));
                videoList.add(mediaEntity);
            }
        }

        return videoList;
    }

    private final Cursor queryVideos() {
        return AppHolder.getContext().getContentResolver().query(StorageDirs.instance.getVideoUri(), new String[]{"_id", "title", "_data", "_size", "duration", "width", "height"}, null, null, "date_modified DESC");
    }

    public final ArrayList<MediaEntity> loadVideos() {
        try (Cursor queryVideos = INSTANCE.queryVideos()) {
            return queryVideos != null ? INSTANCE.buildVideoList(queryVideos) : null;
        } catch (Exception e) {
            AppHolder.isDebug();
            return null;
        }
    }
}
