/*
 * Compound view that steps a bound video player 100 ms at a time and shows the player's current
 * position. The constructor inflates the layout and wires minus and plus through throttled click
 * listeners to nudge. bindPlayer stores the player, resets the label to zero and registers this
 * view for time updates, which rewrite the label in onTimeUpdate. Until bindPlayer is called, the
 * buttons do nothing.
 */
package com.selletra.video.snapshot;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.selletra.video.ViewIds;
import com.selletra.video.extension.ExtensionKt;
import com.selletra.video.widget.SimpleVideoPlayer;
import com.selletra.videoking.R;

import java.util.HashMap;

import kotlin.Unit;

public final class TimeAdjustView extends LinearLayout implements SimpleVideoPlayer.OnTimeUpdateListener {
    private SimpleVideoPlayer videoPlayer;
    private HashMap<Integer, View> viewCache;

    public TimeAdjustView(Context context, AttributeSet set) {
        super(context, set);
        View.inflate(context, R.layout.widget_time_adjust, this);
        View minus = findCachedView(ViewIds.minus);
        // The listener is a Kotlin function type, so each lambda must return Unit.INSTANCE.
        ExtensionKt.setThrottledClickListener(minus, view -> {
            TimeAdjustView.performNudge(TimeAdjustView.this, true);
            return Unit.INSTANCE;
        });
        View plus = findCachedView(ViewIds.plus);
        ExtensionKt.setThrottledClickListener(plus, view -> {
            TimeAdjustView.performNudge(TimeAdjustView.this, false);
            return Unit.INSTANCE;
        });
    }

    /**
     * Static bridge that lets the click lambdas reach the private nudge.
     */
    public static final void performNudge(TimeAdjustView view, boolean backward) {
        view.nudge(backward);
    }

    // Moves the bound player 100 ms backward or forward.
    private final void nudge(boolean backward) {
        // Example: minus passes true and seeks by -100; plus passes false and seeks by +100.
        long delta = backward ? -100L : 100L;
        SimpleVideoPlayer videoPlayer = this.videoPlayer;
        // Guards against taps that arrive before bindPlayer has set a player.
        if (videoPlayer != null) {
            videoPlayer.seekDelta(delta);
        }
    }

    @Override
    public void onTimeUpdate(long position) {
        // Called with the player's position, which formatDuration turns into the label text.
        TextView currentValue = (TextView) findCachedView(ViewIds.current_value);
        currentValue.setText(ExtensionKt.formatDuration(position));
    }

    // Looks a view up once by id and caches it.
    public View findCachedView(int id) {
        if (viewCache == null) {
            viewCache = new HashMap<>();
        }
        View view = viewCache.get(id);
        if (view == null) {
            view = findViewById(id);
            viewCache.put(id, view);
        }
        return view;
    }

    /**
     * Call after the layout is inflated; the label shows zero until the first time update arrives.
     */
    public final void bindPlayer(SimpleVideoPlayer videoPlayer) {
        this.videoPlayer = videoPlayer;
        TextView currentValue = (TextView) findCachedView(ViewIds.current_value);
        currentValue.setText(ExtensionKt.formatDuration(0L));
        videoPlayer.setOnTimeUpdateListener(this);
    }
}
