// Stand-in for mobile-ffmpeg (com.arthenica:mobile-ffmpeg), which is not served by any registry:
// this package runs Debian's ffmpeg (/usr/bin/ffmpeg) in a child process instead of the bundled
// native library.
package com.arthenica.mobileffmpeg;

/**
 * Receives ffmpeg's progress reports (about twice a second and once at the end) while a command
 * runs. A single method, so Kotlin may pass a lambda.
 */
@FunctionalInterface
public interface StatisticsCallback {

    void apply(Statistics statistics);
}
