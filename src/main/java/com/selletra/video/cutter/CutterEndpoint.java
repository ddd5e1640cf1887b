package com.selletra.video.cutter;

import com.selletra.video.extension.ExtensionKt;

/**
 * One end of a CutterSegment: a time in milliseconds between 0 and the clip duration. A drag on the
 * cutter strip moves it by pixels (moveBy), the nudge buttons of CutterEndpointView by
 * milliseconds (moveByTime); it never passes the other end of its segment.
 */
public final class CutterEndpoint {
    private final CutterSegment segment;
    private long time;

    CutterEndpoint(CutterSegment segment, long time) {
        this.segment = segment;
        this.time = time;
    }

    public long getTime() {
        return time;
    }

    /**
     * Offset in pixels from the left gesture band of the strip.
     */
    public float getOffsetX() {
        // Measured without the left band. CutterSegment adds the band height wherever it draws or
        // hit-tests.
        return CutterView.Companion.timeToX(time, segment.getDuration());
    }

    /**
     * The time shown in the middle of CutterEndpointView, e.g. "01:05.3".
     */
    public String getLabel() {
        return ExtensionKt.formatDuration(time);
    }

    /**
     * Moves by dx pixels. Returns false when the endpoint is already at its limit, so the gesture
     * reports that nothing was consumed.
     */
    public boolean moveBy(float dx) {
        // Not clamped here; moveTo clamps it. A drag past a limit returns true until the end
        // actually reaches that limit.
        CutterView.Companion companion = CutterView.Companion;
        // xToTime measured from the left band gives the time that dx pixels stand for.
        return moveTo(time + companion.xToTime(companion.getBandHeight() + dx, segment.getDuration()));
    }

    public void moveByTime(long delta) {
        moveTo(time + delta);
    }

    /**
     * A click on the label sets this end to the frame the player shows.
     */
    public void onCenterClicked() {
        // Null while the player has no position; the click then does nothing.
        Integer position = segment.getPlayerPosition();
        if (position != null) {
            moveTo(position);
        }
    }

    private boolean moveTo(long target) {
        long lower = segment.lowerLimitOf(this);
        // When the limits cross, upper is raised to lower. For example, with lower 500 and upper
        // 300, a target of 400 lands on 500.
        long upper = Math.max(lower, segment.upperLimitOf(this));
        long newTime = Math.min(Math.max(target, lower), upper);
        // When clamping leaves the time unchanged, the segment is not told, so it is not marked
        // moved and the player is not seeked.
        if (newTime == time) {
            return false;
        }
        time = newTime;
        segment.onEndpointMoved(this);
        return true;
    }
}
