/*
 * Reports whether the ad's target app is installed, judged by its package name.
 */
package family.ad;

import com.library.util.AndroidUtilsKt;

public final class FamilyAdInstalledKt {
    public static final boolean isInstalled(FamilyAd ad) {
        return AndroidUtilsKt.isPackageInstalled(ad.getPackageName());
    }
}
