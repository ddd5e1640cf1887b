/*
 * Fixes where the app's outputs go. The public Movies, Music and Pictures folders each get a
 * BetterVideo directory, and each editing feature gets a subfolder beneath one of them. All of
 * these are created during static initialization. Each create*File method passes FileCreator the
 * absolute subfolder and its matching relative path. Temporary files, the reverse working folder
 * and the concat list all live in the app's external cache. hasOutputFiles checks the grouped
 * folder arrays for any entry. The static fields depend on declaration order: instance, then
 * volumeName, then the parent folders, and only then their subfolders.
 */
package com.selletra.video.mydocuments;

import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;

import com.selletra.video.extension.ExtensionKt;
import com.library.util.AndroidUtilsKt;
import com.library.common.base.AppHolder;

import kotlin.Unit;
import kotlin.io.FilesKt;
import kotlin.text.Charsets;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.List;

public final class StorageDirs {
    
    /**
     * Declared before every static field that calls instance.ensureDirExists; moved lower, those
     * initializers would see null.
     */
    public final static StorageDirs instance = new StorageDirs();
    
    /**
     * From Android 10 the primary external volume name is used; older releases only know the
     * combined "external" volume.
     */
    private final static String volumeName = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q ? "external_primary" : "external";
    
    private final static Uri videoUri = MediaStore.Video.Media.getContentUri(volumeName);
    
    public final Uri getVideoUri() {
        return videoUri;
    }
    
    private final static Uri audioUri = MediaStore.Audio.Media.getContentUri(volumeName);
    
    public final Uri getAudioUri() {
        return audioUri;
    }
    
    private final static Uri imageUri = MediaStore.Images.Media.getContentUri(volumeName);
    
    public final Uri getImageUri() {
        return imageUri;
    }
    
    /**
     * These relative paths double as the RELATIVE_PATH prefixes passed to MediaStore, so they must
     * stay in step with the absolute folders below.
     */
    private final static String videoDirRelPath = Environment.DIRECTORY_MOVIES + "/BetterVideo";
    private final static String audioDirRelPath = Environment.DIRECTORY_MUSIC + "/BetterVideo";
    private final static String imageDirRelPath = Environment.DIRECTORY_PICTURES + "/BetterVideo";
    /**
     * Resolving and creating folders here runs once, when the class loads; a failure in a release
     * build still leaves the field set to a File that may not exist.
     */
    private final static File videoDir =
            instance.ensureDirExists(Environment.getExternalStoragePublicDirectory(videoDirRelPath));
    private final static File audioDir =
            instance.ensureDirExists(Environment.getExternalStoragePublicDirectory(audioDirRelPath));
    private final static File imageDir =
            instance.ensureDirExists(Environment.getExternalStoragePublicDirectory(imageDirRelPath));
    
    private final static File cutterDir = instance.ensureDirExists(new File(videoDir, "Cutter"));
    
    private final static File mergerDir = instance.ensureDirExists(new File(videoDir, "Merger"));
    
    private final static File rotateDir = instance.ensureDirExists(new File(videoDir, "Rotate"));
    
    private final static File reverseDir = instance.ensureDirExists(new File(videoDir, "Reverse"));
    
    private final static File fastForwardDir = instance.ensureDirExists(new File(videoDir, "FastForward"));
    
    private final static File gifDir = instance.ensureDirExists(new File(imageDir, "Gif"));
    private final static File snapshotDir = instance.ensureDirExists(new File(imageDir, "Snapshot"));
    private final static File audioSplitDir = instance.ensureDirExists(new File(audioDir, "Split"));
    private final static File videoSplitDir = instance.ensureDirExists(new File(videoDir, "Split"));
    
    private final static File cropDir = instance.ensureDirExists(new File(videoDir, "Crop"));
    
    private final static File noWatermarkDir = instance.ensureDirExists(new File(videoDir, "NoWatermark"));
    
    private final static File backgroundDir = instance.ensureDirExists(new File(videoDir, "Background"));
    
    private final static File watermarkDir = instance.ensureDirExists(new File(videoDir, "WaterMark"));
    
    /**
     * Holds only the video feature subfolders, ten in all. The image and audio subfolders are kept
     * in their own arrays below.
     */
    private final static File[] allDirs =
            new File[]{
                    cutterDir,
                    mergerDir,
                    rotateDir,
                    fastForwardDir,
                    videoSplitDir,
                    cropDir,
                    backgroundDir,
                    reverseDir,
                    watermarkDir,
                    noWatermarkDir
            };
    
    private final static File[] snapshotDirs = new File[]{snapshotDir};
    private final static File[] audioSplitDirs = new File[]{audioSplitDir};
    
    private final static File[] gifDirs = new File[]{gifDir};
    
    private StorageDirs() {
    }
    
    public final File[] getAllDirs() {
        return allDirs;
    }
    
    public final File[] getSnapshotDirs() {
        return snapshotDirs;
    }
    
    public final File[] getAudioSplitDirs() {
        return audioSplitDirs;
    }
    
    public final File[] getGifDirs() {
        return gifDirs;
    }
    
    /**
     * Each create method pairs one absolute subfolder with the same path relative to storage. Here
     * that is cutterDir and "Movies/BetterVideo/Cutter"; a mismatch would send the MediaStore and
     * fallback branches to different folders.
     */
    public final File createCutterFile(String fileTitle, String extension) {
        return FileCreator.instance
                .createVideoFile(
                        fileTitle,
                        extension,
                        cutterDir,
                        videoDirRelPath + "/Cutter"
                );
    }
    
    public final File createMergerFile(String fileTitle, String extension) {
        return FileCreator.instance
                .createVideoFile(
                        fileTitle,
                        extension,
                        mergerDir,
                        videoDirRelPath + "/Merger"
                );
    }
    
    public final File createRotateFile(String fileTitle, String extension) {
        return FileCreator.instance
                .createVideoFile(
                        fileTitle,
                        extension,
                        rotateDir,
                        videoDirRelPath + "/Rotate"
                );
    }
    
    public final File createFastForwardFile(String fileTitle, String extension) {
        return FileCreator.instance
                .createVideoFile(
                        fileTitle,
                        extension,
                        fastForwardDir,
                        videoDirRelPath + "/FastForward"
                );
    }
    
    public final File createSplitAudioFile(String fileTitle, String extension) {
        return FileCreator.instance
                .createAudioFile(
                        fileTitle,
                        extension,
                        audioSplitDir,
                        audioDirRelPath + "/Split"
                );
    }
    
    public final File createSplitVideoFile(String fileTitle, String extension) {
        return FileCreator.instance
                .createVideoFile(
                        fileTitle,
                        extension,
                        videoSplitDir,
                        videoDirRelPath + "/Split"
                );
    }
    
    public final File createCropFile(String fileTitle, String extension) {
        return FileCreator.instance
                .createVideoFile(
                        fileTitle,
                        extension,
                        cropDir,
                        videoDirRelPath + "/Crop"
                );
    }
    
    public final File createReverseFile(String fileTitle, String extension) {
        return FileCreator.instance
                .createVideoFile(
                        fileTitle,
                        extension,
                        reverseDir,
                        videoDirRelPath + "/Reverse"
                );
    }
    
    /**
     * The relative suffix "WaterMark" matches the spelling of watermarkDir's folder name.
     */
    public final File createWatermarkFile(String fileTitle, String extension) {
        return FileCreator.instance
                .createVideoFile(
                        fileTitle,
                        extension,
                        watermarkDir,
                        videoDirRelPath + "/WaterMark"
                );
    }
    
    public final File createNoWatermarkFile(String fileTitle, String extension) {
        return FileCreator.instance
                .createVideoFile(
                        fileTitle,
                        extension,
                        noWatermarkDir,
                        videoDirRelPath + "/NoWatermark"
                );
    }
    
    public final File createBackgroundFile(String fileTitle, String extension) {
        return FileCreator.instance
                .createVideoFile(
                        fileTitle,
                        extension,
                        backgroundDir,
                        videoDirRelPath + "/Background"
                );
    }
    
    /**
     * Snapshots and GIFs go to image subfolders and are inserted as images.
     */
    public final File createSnapshotFile(String fileTitle, String extension) {
        return FileCreator.instance
                .createImageFile(
                        fileTitle,
                        extension,
                        snapshotDir,
                        imageDirRelPath + "/Snapshot"
                );
    }
    
    public final File createGifFile(String fileTitle, String extension) {
        return FileCreator.instance
                .createImageFile(
                        fileTitle,
                        extension,
                        gifDir,
                        imageDirRelPath + "/Gif"
                );
    }
    
    private final static String FileListName = "fileList.txt";
    
    /**
     * Unlike the video variant, a name clash here deletes the old file instead of choosing a new
     * name. Two calls with the same timestamp therefore share one path.
     */
    public final File createTempImageFile() {
        File temp = new File(AppHolder.getApplication().getExternalCacheDir(),
                ExtensionKt.formatTimeStamp(AndroidUtilsKt.now()) + ".png");
        if (temp.exists()) temp.delete();
        return temp;
    }
    
    /**
     * Each call gives its own file: a name already taken within the same timestamp unit gets a suffix.
     */
    public final File createTempVideoFile() {
        File temp = new File(AppHolder.getApplication().getExternalCacheDir(),
                ExtensionKt.formatTimeStamp(AndroidUtilsKt.now()) + ".mp4");
        // Existing files with this timestamp name are left in place.
        return ExtensionKt.uniqueFile(temp);
    }
    
    // Recreates an empty "Reverse" directory in the external cache
    public final File createReverseCacheDir() {
        // Any previous contents are removed first, so each call starts with an empty directory and
        // earlier reverse work is lost.
        File dir = new File(AppHolder.getApplication().getExternalCacheDir(), "Reverse");
        if (dir.exists()) {
            FilesKt.deleteRecursively(dir);
        }
        dir.mkdirs();
        return dir;
    }
    
    /**
     * Always the same cache path, deleted first, so each concat list replaces the previous one.
     */
    private File getFileListFile() {
        File file = new File(AppHolder.getApplication().getExternalCacheDir(), FileListName);
        if (file.exists()) {
            file.delete();
        }
        return file;
    }
    
    // Writes the inputs as an ffmpeg concat list and returns its path
    public final String writeConcatList(List<String> inputs) {
        File fileList = getFileListFile();
        try (BufferedWriter w = new BufferedWriter(
                new OutputStreamWriter(new FileOutputStream(fileList), Charsets.UTF_8), 8192)) {
            for (String input : inputs) {
                w.write("file '" + input.replace("'", "'\\''") + "'");
                w.newLine();
            }
        } catch (IOException e) {
            // The IOException propagates unchanged, though this method does not declare it.
            throw sneakyThrow(e);
        }
        return fileList.getAbsolutePath();
    }
    
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
    
    /**
     * Creates the directory through a block handed to runUnless together with dir.exists(). The
     * mkdirs result is ignored, and in release builds errors are swallowed, so the same File is
     * returned whether or not creation worked.
     */
    private final File ensureDirExists(File dir) {
        ExtensionKt.runUnless(
                dir.exists(),
                () -> {
                    try {
                        dir.mkdirs();
                    } catch (Exception e) {
                        if (AppHolder.isDebug()) throw e;
                    }
                    return Unit.INSTANCE;
                }
        );
        return dir;
    }
    
    /**
     * True as soon as one array entry is a directory whose listing is non-empty; subfolders count
     * as entries. A null listing, from an I/O error, counts as empty.
     */
    private final boolean containsFiles(File[] dirs) {
        for (File dir : dirs) {
            File[] files;
            if (dir.isDirectory() && (files = dir.listFiles()) != null && files.length != 0) {
                return true;
            }
        }
        return false;
    }
    
    public final boolean hasOutputFiles() {
        // Stops at the first group that has an entry.
        return this.containsFiles(allDirs) || this.containsFiles(snapshotDirs) || this.containsFiles(audioSplitDirs) || this.containsFiles(gifDirs);
    }
}
