// Stand-in for mobile-ffmpeg (com.arthenica:mobile-ffmpeg), which is not served by any registry:
// this package runs Debian's ffmpeg (/usr/bin/ffmpeg) in a child process instead of the bundled
// native library.
package com.arthenica.mobileffmpeg;

/**
 * Global settings of {@link FFmpeg}: the callbacks that the next commands report to, and the
 * return codes.
 */
public class Config {

    public static final int RETURN_CODE_SUCCESS = 0;

    public static final int RETURN_CODE_CANCEL = 255;

    private static volatile LogCallback logCallback;

    private static volatile StatisticsCallback statisticsCallback;

    /**
     * This is stored but cannot be read back, unlike mobile-ffmpeg's getLastReceivedStatistics.
     */
    private static volatile Statistics lastReceivedStatistics;

    private Config() {
    }

    /** Sets the callback for ffmpeg's log lines; null turns it off. */
    public static void enableLogCallback(LogCallback callback) {
        logCallback = callback;
    }

    /** Sets the callback for ffmpeg's progress reports; null turns it off. */
    public static void enableStatisticsCallback(StatisticsCallback callback) {
        statisticsCallback = callback;
    }

    /** Forgets the last progress report, so the next command starts from nothing. */
    public static void resetStatistics() {
        lastReceivedStatistics = null;
    }

    static void log(String line) {
        LogCallback callback = logCallback;
        if (callback != null) {
            callback.apply(new LogMessage(line));
        }
    }

    static void statistics(Statistics statistics) {
        lastReceivedStatistics = statistics;
        StatisticsCallback callback = statisticsCallback;
        if (callback != null) {
            callback.apply(statistics);
        }
    }
}
