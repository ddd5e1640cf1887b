// Stand-in for the phone's media scanner (android.media.MediaScannerConnection.scanFile; a Robolectric
// shadow named in robolectric.properties): each scanned file is added to, or refreshed in, the MediaStore
// provider of DeviceMedia (ffprobe facts), then the listener hears the path and its content uri.
package com.selletra.video.device;

import android.content.Context;
import android.media.MediaScannerConnection;
import android.media.MediaScannerConnection.OnScanCompletedListener;
import android.net.Uri;
import java.io.File;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(MediaScannerConnection.class)
public class ShadowMediaScanner {

    @Implementation
    protected static void scanFile(Context context, String[] paths, String[] mimeTypes,
            OnScanCompletedListener callback) {
        if (paths == null) return;
        for (String path : paths) {
            Uri uri = null;
            File file = new File(path);
            if (file.isFile()) {
                try {
                    uri = DeviceMedia.addFile(context, file);
                } catch (RuntimeException e) {
                    uri = null;
                }
            }
            // This runs before scanFile returns, unlike the phone, where it comes later.
            if (callback != null) callback.onScanCompleted(path, uri);
        }
    }
}
