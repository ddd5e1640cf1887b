/*
 * Shows one image full screen in a zoomable PhotoView and closes when the image is tapped. The
 * image path arrives under the "key_data" extra through start. onCreate reads it, preferring any
 * saved state over the intent, and onSaveInstanceState writes it back under the same key, so a
 * recreated activity reloads the same picture.
 */
package com.selletra.video.snapshot;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.FragmentActivity;

import com.selletra.video.base.BaseActivity;
import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;
import com.github.chrisbanes.photoview.PhotoView;

import java.util.Objects;

public final class PicBrowseActivity extends BaseActivity {
    public static final Companion Companion = new Companion();
    private String picPath;

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        Intent intent = getIntent();
        // Must run before the Glide load below, which uses picPath; readPicPath throws if neither
        // the saved bundle nor the intent carries a path.
        picPath = Companion.readPicPath(Companion, intent, bundle);
        PhotoView photoView = new PhotoView(this);
        setContentView(photoView);
        photoView.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                PicBrowseActivity.this.finish();
            }
        });
        RequestManager requestManager = Glide.with(this);
        // Glide.with(this) ties the request to this activity's lifecycle, so the load is dropped
        // when the activity is destroyed.
        requestManager.load(picPath).into(photoView);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Uses the same key as the launch extra, so extractPicPath finds the path again when the
        // activity is recreated.
        outState.putString("key_data", picPath);
        super.onSaveInstanceState(outState);
    }

    public static void start(FragmentActivity host, String path) {
        Intent intent = new Intent(host, PicBrowseActivity.class);
        intent.putExtra("key_data", path);
        host.startActivity(intent);
    }

    public static final class Companion {
        private Companion() {
        }

        public static final String readPicPath(Companion companion, Intent intent, Bundle bundle) {
            return companion.extractPicPath(intent, bundle);
        }

        // A restored instance state takes precedence over the launching intent.
        private final String extractPicPath(Intent intent, Bundle bundle) {
            String path;
            if (bundle != null) {
                path = bundle.getString("key_data");
                // A saved bundle without the key falls through to the intent extra.
                if (path != null) {
                    return path;
                }
            }
            path = intent.getStringExtra("key_data");
            // Throws NullPointerException when the activity was started without the extra, so
            // onCreate fails before any view is set.
            return Objects.requireNonNull(path);
        }
    }
}
