// Stand-in for mobile-ffmpeg (com.arthenica:mobile-ffmpeg), which is not served by any registry:
// this package runs Debian's ffmpeg (/usr/bin/ffmpeg) in a child process instead of the bundled
// native library.
package com.arthenica.mobileffmpeg;

/**
 * One progress report of a running ffmpeg command, taken from ffmpeg's {@code -progress} output.
 * Values ffmpeg has not reported yet are 0.
 */
public class Statistics {

    private final long time;
    private final long size;
    private final double speed;
    private final float videoFps;
    private final int videoFrameNumber;
    private final float videoQuality;

    Statistics(long time, long size, double speed, float videoFps, int videoFrameNumber, float videoQuality) {
        this.time = time;
        this.size = size;
        this.speed = speed;
        this.videoFps = videoFps;
        this.videoFrameNumber = videoFrameNumber;
        this.videoQuality = videoQuality;
    }

    /** Output position reached so far, in milliseconds (ffmpeg's {@code out_time}). */
    public long getTime() {
        return time;
    }

    /** Bytes written to the output so far. */
    public long getSize() {
        return size;
    }

    /** Processing speed as a multiple of real time (ffmpeg's {@code speed=1.5x} gives 1.5). */
    public double getSpeed() {
        return speed;
    }

    public float getVideoFps() {
        return videoFps;
    }

    public int getVideoFrameNumber() {
        return videoFrameNumber;
    }

    /** Quantizer of the first output video stream. */
    public float getVideoQuality() {
        return videoQuality;
    }
}
