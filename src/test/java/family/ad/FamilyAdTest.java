/*
 * Checks through Robolectric how FamilyAd.loader chooses and loads ads. Installing a package in
 * the shadow package manager takes its ad out of findUninstalledAd's pick, and load gives null for
 * a flag it doesn't know.
 */
package family.ad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;

import com.library.common.base.TestApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = TestApp.class)
public class FamilyAdTest {

    /**
     * Registers a package with Robolectric's shadow package manager, so the code under test sees
     * it as installed; Robolectric resets this state between tests.
     */
    private static void install(String packageName) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
    }

    @Test
    public void pickSkipsInstalledApps() {
        FamilyAd first = FamilyAd.loader.findUninstalledAd(false);
        assertEquals("com.selletra.ringtone.mp3.editor", first.getPackageName());
        assertEquals("MP3 Cutter", first.getTitle());
        // Once the first pick is installed, the choice moves to the next package in order.
        install("com.selletra.ringtone.mp3.editor");
        assertEquals("com.selletra.barcode.qrcode", FamilyAd.loader.findUninstalledAd(false).getPackageName());
        install("com.selletra.barcode.qrcode");
        // With both packages installed no ad is left, for either value of the boolean.
        assertNull(FamilyAd.loader.findUninstalledAd(false));
        assertNull(FamilyAd.loader.findUninstalledAd(true));
    }

    @Test
    public void flagWithoutResourcesGivesNoAd() {
        assertNull(FamilyAd.loader.load("nosuchflag"));
        // the optional action colour is read when present
        assertEquals(Integer.valueOf(0xFF1E88E5), FamilyAd.loader.load("mp3").getActionColor());
        // The "qr" ad loads but has no colour, so the result is null rather than a value like the
        // one for "mp3".
        assertNull(FamilyAd.loader.load("qr").getActionColor());
    }
}
