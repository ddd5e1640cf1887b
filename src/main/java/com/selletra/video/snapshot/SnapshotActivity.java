/*
 * Plays the screen's single media item and saves a frame from it when the confirm button is
 * tapped. onCreate inflates the layout, sizes the status bar spacer, and binds the media to the
 * player. It then connects TimeAdjustView to the same player for fine seeking and time display,
 * and shows a banner ad. Every view is fetched through findCachedView, which keeps a per-activity
 * map from id to view.
 */
package com.selletra.video.snapshot;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.selletra.video.ViewIds;
import com.selletra.video.ads.PreviewBannerAdController;
import com.selletra.video.base.SingleMediaActivity;
import com.selletra.video.extension.ExtensionKt;
import com.selletra.video.widget.AdContainer;
import com.selletra.video.widget.SimpleVideoPlayer;
import com.selletra.videoking.R;
import com.library.util.AndroidUtilsKt;

import java.util.HashMap;

public final class SnapshotActivity extends SingleMediaActivity {
    private HashMap<Integer, View> viewCache;

    // Looks a view up once by id and caches it.
    public View findCachedView(int id) {
        if (viewCache == null) {
            viewCache = new HashMap<>();
        }
        View view = viewCache.get(id);
        // A null from findViewById is stored too, but get then returns null again, so a missing id
        // is looked up anew on each call.
        if (view == null) {
            view = findViewById(id);
            viewCache.put(id, view);
        }
        return view;
    }

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.activity_snapshot);
        View statusBar = findCachedView(ViewIds.status_bar);
        // The spacer takes the status bar height so the content below it starts under the system
        // bar.
        statusBar.getLayoutParams().height = AndroidUtilsKt.getStatusBarHeight();
        int playerId = ViewIds.video_player;
        ((SimpleVideoPlayer) findCachedView(playerId)).bindMedia(getMediaEntity());
        ((ImageView) findCachedView(ViewIds.confirm)).setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                ((SimpleVideoPlayer) findCachedView(playerId)).setPlaying(false);
                // The player was paused just above, so the position read here is the frame on
                // screen when confirm was tapped.
                ExtensionKt.takeSnapshot(SnapshotActivity.this, getMediaEntity(),
                        ((SimpleVideoPlayer) findCachedView(playerId)).getCurrentPosition());
            }
        });
        TimeAdjustView timeAdjustView = (TimeAdjustView) findCachedView(ViewIds.time_adjust);
        SimpleVideoPlayer player = (SimpleVideoPlayer) findCachedView(playerId);
        // After binding, the view's minus and plus buttons seek this player, and its label follows
        // the player's time updates.
        timeAdjustView.bindPlayer(player);
        PreviewBannerAdController adController = PreviewBannerAdController.INSTANCE;
        AdContainer container = (AdContainer) findCachedView(ViewIds.ad_container);
        adController.showBanner(container);
    }
}
