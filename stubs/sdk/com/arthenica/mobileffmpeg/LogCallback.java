// Stand-in for mobile-ffmpeg (com.arthenica:mobile-ffmpeg), which is not served by any registry:
// this package runs Debian's ffmpeg (/usr/bin/ffmpeg) in a child process instead of the bundled
// native library.
package com.arthenica.mobileffmpeg;

/**
 * Receives each line that ffmpeg writes to its log (stderr), in order, while a command runs.
 */
public interface LogCallback {

    void apply(LogMessage message);
}
