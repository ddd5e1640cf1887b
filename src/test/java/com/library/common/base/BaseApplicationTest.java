/*
 * Robolectric tests of how BaseApplication records the app's version code: a first run stores it
 * once, a higher code counts as an update, and a lower code leaves the stored one as it is. The
 * check runs off the main thread, so tests poll or sleep before asserting on TestApp's counters
 * and AppHolder.
 */
package com.library.common.base;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = TestApp.class)
public class BaseApplicationTest {

    private final TestApp app = (TestApp) RuntimeEnvironment.getApplication();

    /** The check runs on a background coroutine: wait until the stored version is the expected one. */
    private void awaitVersion(int expected) throws InterruptedException {
        for (int i = 0; i < 200 && AppHolder.lastVersion() != expected; i++) {
            Thread.sleep(10);
        }
        // After a match, a further wait lets a later write show up in the assertion.
        Thread.sleep(50);
        assertEquals(expected, AppHolder.lastVersion());
    }

    private void setVersionCode(int code) {
        PackageInfo info = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName());
        // Changes the version code the package manager reports for this app; the next onCreate
        // reads it.
        info.setLongVersionCode(code);
    }

    @Test
    public void firstRunStoresTheVersionOnce() throws Exception {
        awaitVersion(1);
        assertEquals(1, app.firstRuns);
        assertEquals(0, app.updates);
        app.onCreate();
        Thread.sleep(200);
        assertEquals(1, app.firstRuns);
        assertEquals(0, app.updates);
    }

    @Test
    public void newerVersionIsAnUpdate() throws Exception {
        awaitVersion(1);
        setVersionCode(3);
        app.onCreate();
        awaitVersion(3);
        assertEquals(1, app.updates);
    }

    @Test
    public void olderVersionNeverLowersTheStoredOne() throws Exception {
        awaitVersion(1);
        AppHolder.saveVersion(7);
        app.onCreate();
        Thread.sleep(200);
        // Stored 7 against an installed 1: the stored value stays and no update or new first run
        // is counted.
        assertEquals(7, AppHolder.lastVersion());
        assertEquals(0, app.updates);
        assertEquals(1, app.firstRuns);
    }
}
