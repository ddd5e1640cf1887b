package com.selletra.video;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Test inputs made at run time with Debian's ffmpeg, and ffprobe checks of outputs. */
public final class TestMedia {

    private TestMedia() {
    }

    /** A fresh temporary folder for one test's inputs. */
    public static File tempDir() throws IOException {
        File dir = Files.createTempDirectory("media").toFile();
        dir.deleteOnExit();
        return dir;
    }

    /** A 320x240 h264+aac mp4 of the given length in seconds. */
    public static File video(File dir, String name, double seconds) throws IOException, InterruptedException {
        File out = new File(dir, name);
        // -shortest ends the file with its shorter stream, and -t bounds both to the given length.
        ffmpeg("-f", "lavfi", "-i", "testsrc=size=320x240:rate=25", "-f", "lavfi", "-i", "sine",
                "-t", String.valueOf(seconds), "-shortest", "-pix_fmt", "yuv420p", out.getAbsolutePath());
        return out;
    }

    /** A one-second animated 160x120 GIF. */
    public static File gif(File dir, String name) throws IOException, InterruptedException {
        File out = new File(dir, name);
        // 10 frames a second for one second gives 10 frames.
        ffmpeg("-f", "lavfi", "-i", "testsrc=size=160x120:rate=10", "-t", "1", out.getAbsolutePath());
        return out;
    }

    /** A 320x240 still picture (the format follows the name: .jpg, .png). */
    public static File picture(File dir, String name) throws IOException, InterruptedException {
        File out = new File(dir, name);
        ffmpeg("-f", "lavfi", "-i", "testsrc=size=320x240", "-frames:v", "1", out.getAbsolutePath());
        return out;
    }

    /** A sine tone of the given length as audio only (format by the name: .m4a, .mp3). */
    public static File audio(File dir, String name, double seconds) throws IOException, InterruptedException {
        File out = new File(dir, name);
        ffmpeg("-f", "lavfi", "-i", "sine", "-t", String.valueOf(seconds), out.getAbsolutePath());
        return out;
    }

    /** The RGB of one pixel of the video's frame at the given second, read with ffmpeg. */
    public static int[] pixel(File video, double seconds, int x, int y) throws IOException, InterruptedException {
        File raw = File.createTempFile("pixel", ".rgb");
        // -ss before -i seeks the input; the 1x1 crop at x,y leaves exactly 3 bytes of rgb24.
        ffmpeg("-ss", String.valueOf(seconds), "-i", video.getAbsolutePath(), "-frames:v", "1",
                "-vf", "format=rgb24,crop=1:1:" + x + ":" + y, "-f", "rawvideo", "-pix_fmt", "rgb24", raw.getAbsolutePath());
        byte[] b = Files.readAllBytes(raw.toPath());
        raw.delete();
        // Masking turns Java's signed bytes into 0..255.
        return new int[]{b[0] & 0xFF, b[1] & 0xFF, b[2] & 0xFF};
    }

    /** Mean absolute difference of two pictures' grey pixels (ffmpeg scales both to 16x12). */
    public static double difference(File a, File b) throws IOException, InterruptedException {
        byte[] pa = grey(a);
        byte[] pb = grey(b);
        double sum = 0;
        // Both pictures come out at 16x12, so 192 grey bytes each, and the result lies between 0
        // and 255.
        for (int i = 0; i < pa.length; i++) sum += Math.abs((pa[i] & 0xff) - (pb[i] & 0xff));
        return sum / pa.length;
    }

    private static byte[] grey(File picture) throws IOException, InterruptedException {
        // The raw file sits next to the picture and is overwritten on each call, since every run
        // passes -y.
        File raw = new File(picture.getPath() + ".gray");
        ffmpeg("-i", picture.getAbsolutePath(), "-vf", "scale=16:12", "-f", "rawvideo", "-pix_fmt", "gray",
                raw.getAbsolutePath());
        return Files.readAllBytes(raw.toPath());
    }

    public static void ffmpeg(String... args) throws IOException, InterruptedException {
        // -y overwrites existing outputs; a nonzero exit fails the test with the full command in
        // the message.
        List<String> cmd = new ArrayList<>(Arrays.asList("ffmpeg", "-y", "-loglevel", "error"));
        cmd.addAll(Arrays.asList(args));
        assertEquals("ffmpeg " + cmd, 0, run(cmd).exit);
    }

    /** ffprobe's duration of the file in seconds, or -1 when it cannot be read. */
    public static double duration(File file) throws IOException, InterruptedException {
        Result r = run(Arrays.asList("ffprobe", "-v", "error", "-show_entries", "format=duration",
                "-of", "default=nw=1:nk=1", file.getAbsolutePath()));
        try {
            // Gives -1 on a nonzero exit and on output that is not a number.
            return r.exit == 0 ? Double.parseDouble(r.out.trim()) : -1;
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    private static final class Result {
        int exit;
        String out;
    }

    private static Result run(List<String> cmd) throws IOException, InterruptedException {
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        Result r = new Result();
        // All output is read before waiting, so the process cannot block on a full pipe.
        r.out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        r.exit = p.waitFor();
        return r;
    }
}
