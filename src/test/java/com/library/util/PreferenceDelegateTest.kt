package com.library.util

import com.library.common.base.TestApp
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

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
            stamp = 1234567890123L
        }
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
        OneTimeKt.runOnce("hint") { runs++; runs >= 2 }
        OneTimeKt.runOnce("hint") { runs++; runs >= 2 }
        OneTimeKt.runOnce("hint") { runs++; true }
        assertEquals(2, runs)
    }
}
