// Stand-in for the phone's MediaStore (MediaProvider, authority "media"): one SQLite table of files on the
// emulated external storage, served as the video, images, audio and files collections of the "external" /
// "external_primary" (and "internal") volumes. Rows for existing files get size, duration, width, height and
// orientation from `ffprobe`; rows inserted by name get a unique file under Environment's external storage.
// Deleting a row deletes its file, as on a phone. Registered by DeviceMedia.install.
package com.selletra.video.device;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

public class MediaStoreProvider extends ContentProvider {

    /** MediaStore.Files.FileColumns.MEDIA_TYPE_* values. */
    static final int NONE = 0, IMAGE = 1, AUDIO = 2, VIDEO = 3, ANY = -1;

    private static final String TABLE = "files";

    private SQLiteOpenHelper helper;

    @Override
    public boolean onCreate() {
        // Unlike the platform MediaProvider, the store is one table with only these columns. A
        // projection, selection or sort that names any other MediaStore column fails in SQLite
        // instead of returning values, and onUpgrade does nothing.
        helper = new SQLiteOpenHelper(getContext(), "device_media.db", null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                db.execSQL("CREATE TABLE " + TABLE + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, _data TEXT,"
                        + " _display_name TEXT, title TEXT, mime_type TEXT, media_type INTEGER DEFAULT 0,"
                        + " _size INTEGER, duration INTEGER, width INTEGER, height INTEGER,"
                        + " orientation INTEGER DEFAULT 0, date_added INTEGER, date_modified INTEGER,"
                        + " datetaken INTEGER, bucket_id INTEGER, bucket_display_name TEXT, relative_path TEXT,"
                        + " is_pending INTEGER DEFAULT 0, volume_name TEXT, artist TEXT, album TEXT)");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {}
        };
        return true;
    }

    @Override
    public void shutdown() {
        helper.close();
    }

    /** What a uri addresses: content://media/<volume>/{video/media|images/media|audio/media|file}[/<id>]. */
    private static final class Target {
        String volume;
        int mediaType;
        long id = -1;
    }

    /**
     * Only the video/media, images/media, audio/media and file collections are understood. Other
     * MediaStore paths that the platform provider serves, such as audio/albums, throw
     * IllegalArgumentException here, and "external" and "external_primary" address the same rows.
     */
    private static Target parse(Uri uri) {
        List<String> s = uri.getPathSegments();
        Target t = new Target();
        if (s.size() < 2) throw new IllegalArgumentException("Unsupported uri " + uri);
        t.volume = "external".equals(s.get(0)) ? "external_primary" : s.get(0);
        int idAt;
        switch (s.get(1)) {
            case "video": t.mediaType = VIDEO; idAt = 3; break;
            case "images": t.mediaType = IMAGE; idAt = 3; break;
            case "audio": t.mediaType = AUDIO; idAt = 3; break;
            case "file": t.mediaType = ANY; idAt = 2; break;
            default: throw new IllegalArgumentException("Unsupported uri " + uri);
        }
        if (idAt == 3 && (s.size() < 3 || !"media".equals(s.get(2)))) {
            throw new IllegalArgumentException("Unsupported uri " + uri);
        }
        if (s.size() > idAt) t.id = Long.parseLong(s.get(idAt));
        return t;
    }

    private static String where(Target t, String selection, boolean hidePending, List<String> args) {
        StringBuilder w = new StringBuilder("volume_name=?");
        args.add(0, t.volume);
        if (t.mediaType != ANY) w.append(" AND media_type=").append(t.mediaType);
        if (t.id >= 0) w.append(" AND _id=").append(t.id);
        else if (hidePending) w.append(" AND is_pending=0");
        if (selection != null && !selection.trim().isEmpty()) w.append(" AND (").append(selection).append(')');
        return w.toString();
    }

    private static List<String> argList(String[] selectionArgs) {
        return new ArrayList<>(selectionArgs == null ? List.of() : Arrays.asList(selectionArgs));
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        List<String> args = argList(selectionArgs);
        // Collection queries leave out pending rows and item queries include them, whoever
        // inserted them. The table has no owner column, so rows are not tied to an app as on a
        // phone.
        String w = where(parse(uri), selection, true, args);
        Cursor c = helper.getReadableDatabase().query(TABLE, projection, w, args.toArray(new String[0]),
                null, null, sortOrder);
        c.setNotificationUri(getContext().getContentResolver(), uri);
        return c;
    }

    @Override
    public String getType(Uri uri) {
        Target t = parse(uri);
        if (t.id < 0) {
            switch (t.mediaType) {
                case VIDEO: return "vnd.android.cursor.dir/video";
                case IMAGE: return "vnd.android.cursor.dir/image";
                case AUDIO: return "vnd.android.cursor.dir/audio";
                default: return "vnd.android.cursor.dir/file";
            }
        }
        try (Cursor c = query(uri, new String[] {"mime_type"}, null, null, null)) {
            return c.moveToFirst() ? c.getString(0) : null;
        }
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        Target t = parse(uri);
        if (t.id >= 0) throw new IllegalArgumentException("Insert into an item uri " + uri);
        ContentValues row = values == null ? new ContentValues() : new ContentValues(values);
        String name = row.getAsString("_display_name");
        String mime = row.getAsString("mime_type");
        int type = t.mediaType != ANY ? t.mediaType
                : mediaType(mime != null ? mime : mimeFor(name != null ? name : row.getAsString("_data")));
        String data = row.getAsString("_data");
        File file;
        if (data == null) {
            // a new item by name: a unique file under <external storage>/<relative_path>/
            if (name == null) name = String.valueOf(System.currentTimeMillis());
            if (name.indexOf('.') < 0 && mime != null && extensionFor(mime) != null) name += "." + extensionFor(mime);
            // Any relative_path is accepted and its folder created. The platform provider instead
            // rejects a top-level directory that isn't allowed for the collection, such as Music/
            // for an image.
            String rel = row.getAsString("relative_path");
            if (rel == null) rel = defaultDir(type);
            if (!rel.endsWith("/")) rel += "/";
            row.put("relative_path", rel);
            File dir = new File(Environment.getExternalStorageDirectory(), rel);
            dir.mkdirs();
            file = uniqueFile(dir, name);
            try {
                file.createNewFile();
            } catch (IOException e) {
                throw new IllegalStateException("Failed to create " + file, e);
            }
            row.put("_display_name", file.getName());
            row.put("_data", file.getAbsolutePath());
        } else {
            file = new File(data);
        }
        row.put("media_type", type);
        row.put("volume_name", t.volume);
        if (!row.containsKey("date_added")) row.put("date_added", System.currentTimeMillis() / 1000);
        describe(row, file, type, false);
        long id = helper.getWritableDatabase().insertOrThrow(TABLE, null, row);
        Uri item = ContentUris.withAppendedId(uri, id);
        getContext().getContentResolver().notifyChange(item, null);
        return item;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        List<String> args = argList(selectionArgs);
        String w = where(parse(uri), selection, false, args);
        String[] a = args.toArray(new String[0]);
        SQLiteDatabase db = helper.getWritableDatabase();
        List<Long> ids = new ArrayList<>();
        try (Cursor c = db.query(TABLE, new String[] {"_id"}, w, a, null, null, null)) {
            while (c.moveToNext()) ids.add(c.getLong(0));
        }
        int n = db.update(TABLE, values, w, a);
        // a finished (no longer pending) or moved item is scanned again, as the phone's scanner does
        if (values.containsKey("is_pending") || values.containsKey("_data")) {
            for (long id : ids) rescan(db, id);
        }
        if (n > 0) getContext().getContentResolver().notifyChange(uri, null);
        return n;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        List<String> args = argList(selectionArgs);
        String w = where(parse(uri), selection, false, args);
        String[] a = args.toArray(new String[0]);
        SQLiteDatabase db = helper.getWritableDatabase();
        List<String> files = new ArrayList<>();
        try (Cursor c = db.query(TABLE, new String[] {"_data"}, w, a, null, null, null)) {
            while (c.moveToNext()) if (!c.isNull(0)) files.add(c.getString(0));
        }
        int n = db.delete(TABLE, w, a);
        for (String f : files) {
            File file = new File(f);
            if (file.isFile()) file.delete();
        }
        if (n > 0) getContext().getContentResolver().notifyChange(uri, null);
        return n;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        if (parse(uri).id < 0) throw new FileNotFoundException("Not an item uri " + uri);
        String data;
        try (Cursor c = query(uri, new String[] {"_data"}, null, null, null)) {
            if (!c.moveToFirst() || c.isNull(0)) throw new FileNotFoundException("No item " + uri);
            data = c.getString(0);
        }
        File file = new File(data);
        int flags = ParcelFileDescriptor.parseMode(mode);
        if ((flags & ParcelFileDescriptor.MODE_WRITE_ONLY) != 0 || (flags & ParcelFileDescriptor.MODE_READ_WRITE) != 0) {
            File parent = file.getParentFile();
            if (parent != null) parent.mkdirs();
        } else if (!file.isFile()) {
            throw new FileNotFoundException(data);
        }
        return ParcelFileDescriptor.open(file, flags);
    }

    /** Row id of the item with this path, or -1. */
    long findByPath(String path) {
        try (Cursor c = helper.getReadableDatabase().query(TABLE, new String[] {"_id"}, "_data=?",
                new String[] {path}, null, null, null)) {
            return c.moveToFirst() ? c.getLong(0) : -1;
        }
    }

    /** Reads the file of row id again: size, date, duration, width, height, orientation. */
    void rescan(long id) {
        rescan(helper.getWritableDatabase(), id);
    }

    private void rescan(SQLiteDatabase db, long id) {
        String data;
        int type;
        try (Cursor c = db.query(TABLE, new String[] {"_data", "media_type"}, "_id=" + id, null, null, null, null)) {
            if (!c.moveToFirst() || c.isNull(0)) return;
            data = c.getString(0);
            type = c.getInt(1);
        }
        ContentValues v = new ContentValues();
        describe(v, new File(data), type, true);
        v.remove("_display_name");
        v.remove("title");
        v.remove("mime_type");
        v.remove("relative_path");
        db.update(TABLE, v, "_id=" + id, null);
    }

    /** Fills the columns a phone derives from the file; given values stay unless overwrite. */
    private static void describe(ContentValues row, File f, int type, boolean overwrite) {
        String name = f.getName();
        putIfAbsent(row, "_display_name", name);
        int dot = name.lastIndexOf('.');
        putIfAbsent(row, "title", dot > 0 ? name.substring(0, dot) : name);
        String mime = mimeFor(name);
        if (mime != null) putIfAbsent(row, "mime_type", mime);
        File parent = f.getAbsoluteFile().getParentFile();
        if (parent != null) {
            row.put("bucket_id", parent.getAbsolutePath().toLowerCase(Locale.ROOT).hashCode());
            row.put("bucket_display_name", parent.getName());
            String root = Environment.getExternalStorageDirectory().getAbsolutePath() + "/";
            String dir = parent.getAbsolutePath() + "/";
            if (dir.startsWith(root)) putIfAbsent(row, "relative_path", dir.substring(root.length()));
        }
        if (!f.isFile()) return;
        put(row, "_size", f.length(), overwrite);
        put(row, "date_modified", f.lastModified() / 1000, overwrite);
        if (type == NONE || f.length() == 0) return;
        Ffprobe.Info info = Ffprobe.probe(f);
        if (info == null) return;
        if (type != IMAGE && info.durationMs >= 0) put(row, "duration", info.durationMs, overwrite);
        if (type != AUDIO && info.width > 0) {
            put(row, "width", info.width, overwrite);
            put(row, "height", info.height, overwrite);
            put(row, "orientation", info.rotation, overwrite);
        }
        if (type == AUDIO) {
            if (info.artist != null) put(row, "artist", info.artist, overwrite);
            if (info.album != null) put(row, "album", info.album, overwrite);
        }
    }

    private static void putIfAbsent(ContentValues row, String key, String value) {
        if (row.get(key) == null) row.put(key, value);
    }

    private static void put(ContentValues row, String key, Object value, boolean overwrite) {
        if (!overwrite && row.get(key) != null) return;
        if (value instanceof Integer) row.put(key, (Integer) value);
        else if (value instanceof Long) row.put(key, (Long) value);
        else row.put(key, String.valueOf(value));
    }

    private static File uniqueFile(File dir, String name) {
        File f = new File(dir, name);
        int dot = name.lastIndexOf('.');
        String base = dot > 0 ? name.substring(0, dot) : name;
        String ext = dot > 0 ? name.substring(dot) : "";
        for (int i = 1; f.exists(); i++) f = new File(dir, base + " (" + i + ")" + ext);
        return f;
    }

    private static String defaultDir(int type) {
        switch (type) {
            case VIDEO: return Environment.DIRECTORY_MOVIES + "/";
            case IMAGE: return Environment.DIRECTORY_PICTURES + "/";
            case AUDIO: return Environment.DIRECTORY_MUSIC + "/";
            default: return Environment.DIRECTORY_DOWNLOADS + "/";
        }
    }

    static int mediaType(String mime) {
        if (mime == null) return NONE;
        if (mime.startsWith("video/")) return VIDEO;
        if (mime.startsWith("image/")) return IMAGE;
        if (mime.startsWith("audio/")) return AUDIO;
        return NONE;
    }

    private static final String[][] MIME = {
        {"mp4", "video/mp4"}, {"m4v", "video/mp4"}, {"3gp", "video/3gpp"}, {"mkv", "video/x-matroska"},
        {"webm", "video/webm"}, {"mov", "video/quicktime"}, {"avi", "video/avi"}, {"ts", "video/mp2ts"},
        {"flv", "video/x-flv"}, {"mp3", "audio/mpeg"}, {"m4a", "audio/mp4"}, {"aac", "audio/aac"},
        {"wav", "audio/x-wav"}, {"ogg", "audio/ogg"}, {"flac", "audio/flac"}, {"amr", "audio/amr"},
        {"jpg", "image/jpeg"}, {"jpeg", "image/jpeg"}, {"png", "image/png"}, {"gif", "image/gif"},
        {"webp", "image/webp"}, {"bmp", "image/bmp"},
    };

    static String mimeFor(String name) {
        if (name == null) return null;
        String ext = name.substring(name.lastIndexOf('.') + 1).toLowerCase(Locale.ROOT);
        for (String[] m : MIME) if (m[0].equals(ext)) return m[1];
        return null;
    }

    private static String extensionFor(String mime) {
        for (String[] m : MIME) if (m[1].equals(mime)) return m[0];
        return null;
    }
}
