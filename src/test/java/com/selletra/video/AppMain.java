package com.selletra.video;

import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.notification.Failure;

/**
 * Plain main() for the launcher: Robolectric has no entry point outside its JUnit runner, so this drives
 * LaunchApp through JUnitCore. Arguments are video files to put on the device.
 */
public final class AppMain {
    public static void main(String[] args) {
        // Only sets a default; a value given with -D on the command line wins.
        if (System.getProperty("robolectric.usePreinstrumentedJars") == null) {
            System.setProperty("robolectric.usePreinstrumentedJars", "false");
        }
        if (args.length > 0) System.setProperty("launch.videos", String.join(",", args));
        // Runs LaunchApp through Robolectric's JUnit runner, which sets up the sandbox.
        Result r = JUnitCore.runClasses(LaunchApp.class);
        for (Failure f : r.getFailures()) {
            System.err.println(f.getTestHeader() + ": " + f.getTrace());
        }
        // Exits with 1 on any failure, so scripts can check the result.
        System.exit(r.wasSuccessful() ? 0 : 1);
    }
}
