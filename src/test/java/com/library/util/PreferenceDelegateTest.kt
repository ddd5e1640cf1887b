/*
 * Robolectric tests of library utilities: PreferenceDelegate properties kept in named preference
 * files, runOnce, colorToHex, saving a bitmap to a full device, and afterStopped removing its
 * lifecycle callback.
 */
package com.library.util

import android.app.Activity
import android.graphics.Bitmap
import android.os.PowerManager
import com.library.common.base.TestApp
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
@Config(application = TestApp::class)
class PreferenceDelegateTest {

    class Settings {
        var launches: Int by PreferenceDelegate(0, "settings_test")
        var agreed: Boolean by PreferenceDelegate(false, "settings_test")
        var name: String by PreferenceDelegate("none", "settings_test")
        var stamp: Long by PreferenceDelegate(0L, "settings_test")
    }

    class OtherSettings {
        var launches: Int by PreferenceDelegate(0, "other_test")
    }

    @Test
    fun valuesSurviveANewHolder() {
        Settings().apply {
            launches = 3
            agreed = true
            name = "clip"
            // Larger than Int.MAX_VALUE, so the round trip shows the Long is kept whole.
            stamp = 1234567890123L
        }
        // A fresh holder has no state of its own; its reads come from the preference file.
        val again = Settings()
        assertEquals(3, again.launches)
        assertEquals(true, again.agreed)
        assertEquals("clip", again.name)
        assertEquals(1234567890123L, again.stamp)
        // the same property name in another file is another value
        assertEquals(0, OtherSettings().launches)
    }

    @Test
    fun runOnceRepeatsUntilTheBlockSucceeds() {
        var runs = 0
        // runs becomes 1 and the block returns false, so the key stays pending; the next call
        // makes runs 2 and returns true, and the third block is skipped.
        OneTimeKt.runOnce("hint") { runs++; runs >= 2 }
        OneTimeKt.runOnce("hint") { runs++; runs >= 2 }
        OneTimeKt.runOnce("hint") { runs++; true }
        assertEquals(2, runs)
    }

    @Test
    fun colorToHexKeepsAllSixDigits() {
        // Only six RGB digits, zero-padded: 0 gives "#000000".
        assertEquals("#112233", colorToHex(0x00112233))
        assertEquals("#000000", colorToHex(0))
    }

    @Test
    fun bitmapSaveReportsAFullDisk() {
        val bitmap = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888)
        // Writes to /dev/full fail for lack of space, which the save must report as false.
        assertFalse(BitmapSaveKt.saveBitmapToFile(bitmap, File("/dev/full"), Bitmap.CompressFormat.PNG, 90))
    }

    @Test
    fun afterStoppedLetsGoOfADestroyedScreen() {
        val app = RuntimeEnvironment.getApplication()
        // The Application's private list of registered lifecycle callbacks, read by reflection to
        // count them.
        val callbacks = ReflectionHelpers.getField<List<*>>(app, "mActivityLifecycleCallbacks")
        val screen = Robolectric.buildActivity(Activity::class.java).setup()
        val before = callbacks.size
        screen.get().afterStopped { }
        shadowOf(app.getSystemService(PowerManager::class.java)).setIsInteractive(false)
        screen.pause().stop().destroy()
        // The callback afterStopped added is gone once the screen is destroyed.
        assertEquals(before, callbacks.size)
    }
}
