// Stand-in for mobile-ffmpeg (com.arthenica:mobile-ffmpeg), which is not served by any registry:
// this package runs Debian's ffmpeg (/usr/bin/ffmpeg) in a child process instead of the bundled
// native library.
package com.arthenica.mobileffmpeg;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Runs ffmpeg commands synchronously. The arguments are those of the ffmpeg command line without
 * the program name. One command runs at a time; a second caller waits for the first.
 */
public class FFmpeg {

    private static final String FFMPEG = new File("/usr/bin/ffmpeg").canExecute() ? "/usr/bin/ffmpeg" : "ffmpeg";

    /** Return code when ffmpeg could not be started at all. */
    private static final int RETURN_CODE_NOT_STARTED = 1;

    private static final Object executeLock = new Object();
    private static final Object processLock = new Object();

    /** The running child process, or null. Guarded by processLock. */
    private static Process process;
    /** Set by cancel() for the running command. Guarded by processLock. */
    private static boolean cancelled;

    private static volatile int lastReturnCode;
    private static volatile String lastCommandOutput = "";

    private FFmpeg() {
    }

    /**
     * Runs ffmpeg with the given arguments and blocks until it ends. Log lines go to the log
     * callback and progress reports to the statistics callback of {@link Config}.
     *
     * @return 0 on success, 255 when cancelled, otherwise ffmpeg's exit code
     */
    public static int execute(String[] arguments) {
        synchronized (executeLock) {
            int rc = run(arguments);
            lastReturnCode = rc;
            return rc;
        }
    }

    /** Ends the running command, if any; its return code becomes 255. */
    public static void cancel() {
        final Process running;
        synchronized (processLock) {
            if (process == null) {
                return;
            }
            cancelled = true;
            running = process;
        }
        // SIGTERM: ffmpeg stops reading input and closes its output. Should it not end
        // soon, it is killed.
        running.destroy();
        Thread killer = new Thread(() -> {
            try {
                if (!running.waitFor(5, TimeUnit.SECONDS)) {
                    running.destroyForcibly();
                }
            } catch (InterruptedException e) {
                running.destroyForcibly();
            }
        }, "ffmpeg-cancel");
        killer.setDaemon(true);
        killer.start();
    }

    /** Return code of the last command that ended. */
    public static int getLastReturnCode() {
        return lastReturnCode;
    }

    /** Everything the last command wrote to its log, one line per log line. */
    public static String getLastCommandOutput() {
        return lastCommandOutput;
    }

    private static int run(String[] arguments) {
        List<String> command = new ArrayList<>();
        command.add(FFMPEG);
        // No terminal here: ffmpeg must not read stdin nor ask before overwriting an output.
        command.add("-nostdin");
        List<String> given = Arrays.asList(arguments);
        if (!given.contains("-y") && !given.contains("-n")) {
            command.add("-y");
        }
        // Machine-readable progress on stdout; the log stays on stderr.
        command.add("-progress");
        command.add("pipe:1");
        command.addAll(given);

        StringBuilder output = new StringBuilder();
        lastCommandOutput = "";
        Process started;
        synchronized (processLock) {
            cancelled = false;
            try {
                started = new ProcessBuilder(command).start();
            } catch (IOException e) {
                String line = "Could not start " + FFMPEG + ": " + e.getMessage();
                lastCommandOutput = line;
                Config.log(line);
                return RETURN_CODE_NOT_STARTED;
            }
            process = started;
        }
        try {
            started.getOutputStream().close();
        } catch (IOException ignored) {
            // stdin is not used (-nostdin)
        }

        Thread logReader = new Thread(() -> readLog(started.getErrorStream(), output), "ffmpeg-log");
        logReader.setDaemon(true);
        logReader.start();
        boolean interrupted = false;
        boolean wasCancelled;
        int exitCode = -1;
        try {
            readProgress(started.getInputStream());
            while (true) {
                try {
                    exitCode = started.waitFor();
                    break;
                } catch (InterruptedException e) {
                    // The caller's thread was interrupted: treat it as a cancel.
                    interrupted = true;
                    cancel();
                }
            }
            while (true) {
                try {
                    logReader.join();
                    break;
                } catch (InterruptedException e) {
                    interrupted = true;
                }
            }
        } finally {
            if (started.isAlive()) {
                started.destroyForcibly();
            }
            synchronized (processLock) {
                process = null;
                wasCancelled = cancelled;
                cancelled = false;
            }
            synchronized (output) {
                lastCommandOutput = output.toString();
            }
            if (interrupted) {
                Thread.currentThread().interrupt();
            }
        }
        return wasCancelled ? Config.RETURN_CODE_CANCEL : exitCode;
    }

    /** Splits stderr into lines at \n or \r (ffmpeg ends its status line with \r). */
    private static void readLog(InputStream stream, StringBuilder output) {
        try (Reader reader = new InputStreamReader(stream, StandardCharsets.UTF_8)) {
            StringBuilder line = new StringBuilder();
            int c;
            while ((c = reader.read()) != -1) {
                if (c == '\n' || c == '\r') {
                    emitLogLine(line, output);
                } else {
                    line.append((char) c);
                }
            }
            emitLogLine(line, output);
        } catch (IOException e) {
            // the process ended or was killed
        }
    }

    private static void emitLogLine(StringBuilder line, StringBuilder output) {
        String text = line.toString().trim();
        line.setLength(0);
        if (text.isEmpty()) {
            return;
        }
        synchronized (output) {
            output.append(text).append('\n');
        }
        try {
            Config.log(text);
        } catch (RuntimeException e) {
            // a failing callback must not stop the reading, or ffmpeg would block on a full pipe
        }
    }

    /**
     * Reads the key=value blocks of {@code -progress pipe:1}; each block ends with
     * {@code progress=continue} or {@code progress=end} and becomes one report. A value given as
     * N/A keeps the one reported before.
     */
    private static void readProgress(InputStream stream) {
        long time = 0;
        long size = 0;
        double speed = 0;
        float fps = 0;
        int frame = 0;
        float quality = 0;
        boolean qualitySeen = false;
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(stream, StandardCharsets.UTF_8))) {
            String line;
            while ((line = reader.readLine()) != null) {
                int eq = line.indexOf('=');
                if (eq <= 0) {
                    continue;
                }
                String key = line.substring(0, eq).trim();
                String value = line.substring(eq + 1).trim();
                if (key.equals("out_time_us")) {
                    time = parseLong(value, time * 1000) / 1000;
                } else if (key.equals("total_size")) {
                    size = parseLong(value, size);
                } else if (key.equals("speed")) {
                    speed = parseDouble(value.endsWith("x") ? value.substring(0, value.length() - 1) : value, speed);
                } else if (key.equals("fps")) {
                    fps = (float) parseDouble(value, fps);
                } else if (key.equals("frame")) {
                    frame = (int) parseLong(value, frame);
                } else if (key.startsWith("stream_") && key.endsWith("_q") && !qualitySeen) {
                    // the first video stream's quantizer
                    quality = (float) parseDouble(value, quality);
                    qualitySeen = true;
                } else if (key.equals("progress")) {
                    try {
                        Config.statistics(new Statistics(time, size, speed, fps, frame, quality));
                    } catch (RuntimeException e) {
                        // as for the log callback: keep reading
                    }
                    qualitySeen = false;
                }
            }
        } catch (IOException e) {
            // the process ended or was killed
        }
    }

    private static long parseLong(String value, long fallback) {
        try {
            return Long.parseLong(value);
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    private static double parseDouble(String value, double fallback) {
        try {
            return Double.parseDouble(value);
        } catch (NumberFormatException e) {
            return fallback;
        }
    }
}
