/*
 * Describes a self-promoted app ad and loads it from Android resources whose names are built from
 * a short flag. The nested Loader reads a flag list from a string array and turns each flag into
 * resource keys such as family_title_<flag>. It builds a FamilyAd only when every required string
 * and drawable resolves. It then picks an ad whose package is not installed and opens its store
 * page with a referrer tag built from the running app's own flag.
 */
package family.ad;

import android.graphics.drawable.Drawable;

import com.library.util.AndroidUtilsKt;
import com.library.util.ResourceUtilKt;

import app.lib.ads.FamilyAds;
import com.library.common.base.AppHolder;

import kotlin.TuplesKt;
import kotlin.collections.CollectionsKt;
import kotlin.collections.MapsKt;

import kotlin.jvm.internal.Intrinsics;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public final class FamilyAd {
    /**
     * The only Loader instance, since its constructor is private; the request, the view and Loader
     * itself all go through this field.
     */
    public static final Loader loader = new Loader();
    /**
     * Maps a host app's package name to its short flag; currentFlag falls back to the raw package
     * name for any package not listed.
     */
    private static final Map<String, String> flagsByPackage = MapsKt.mapOf(
            TuplesKt.to("com.selletra.ringtone.mp3.editor", "mp3"),
            TuplesKt.to("com.selletra.video.editor", "video"),
            TuplesKt.to("com.selletra.barcode.qrcode", "qr"),
            TuplesKt.to("com.selletra.wifi.boost", "wifi"),
            TuplesKt.to("com.selletra.file.cleaner", "file"));
    private final String flag;
    private final String packageName;
    private final String title;
    private final String body;
    private final String action;
    private final Drawable icon;
    private final Drawable cover;
    /**
     * The only optional property: it is null when no color resource exists for the flag, and the
     * view then keeps the button's default background color.
     */
    private final Integer actionColor;

    public FamilyAd(String flag, String packageName, String title, String body, String action, Drawable icon,
            Drawable cover, Integer actionColor) {
        this.flag = flag;
        this.packageName = packageName;
        this.title = title;
        this.body = body;
        this.action = action;
        this.icon = icon;
        this.cover = cover;
        this.actionColor = actionColor;
    }

    public final String getAction() {
        return action;
    }

    public final Integer getActionColor() {
        return actionColor;
    }

    public final String getBody() {
        return body;
    }

    public final Drawable getCover() {
        return cover;
    }

    public final Drawable getIcon() {
        return icon;
    }

    public final String getPackageName() {
        return packageName;
    }

    public final String getTitle() {
        return title;
    }

    /**
     * Compares all eight fields, with nulls handled; the two Drawable fields take part too, so
     * equality also depends on how those objects compare.
     */
    @Override
    public boolean equals(Object other) {
        if (this == other) return true;
        if (!(other instanceof FamilyAd)) return false;
        FamilyAd ad = (FamilyAd) other;
        return Intrinsics.areEqual(flag, ad.flag)
                && Intrinsics.areEqual(packageName, ad.packageName)
                && Intrinsics.areEqual(title, ad.title)
                && Intrinsics.areEqual(body, ad.body)
                && Intrinsics.areEqual(action, ad.action)
                && Intrinsics.areEqual(icon, ad.icon)
                && Intrinsics.areEqual(cover, ad.cover)
                && Intrinsics.areEqual(actionColor, ad.actionColor);
    }

    @Override
    public int hashCode() {
        // Standard 31-multiplier combination in the same field order as equals, with 0 for each
        // null field, so equal ads get equal hash codes.
        int result = flag != null ? flag.hashCode() : 0;
        result = 31 * result + (packageName != null ? packageName.hashCode() : 0);
        result = 31 * result + (title != null ? title.hashCode() : 0);
        result = 31 * result + (body != null ? body.hashCode() : 0);
        result = 31 * result + (action != null ? action.hashCode() : 0);
        result = 31 * result + (icon != null ? icon.hashCode() : 0);
        result = 31 * result + (cover != null ? cover.hashCode() : 0);
        result = 31 * result + (actionColor != null ? actionColor.hashCode() : 0);
        return result;
    }

    @Override
    public String toString() {
        return "FamilyAd(flag=" + flag + ", packageName=" + packageName + ", title=" + title + ", body=" + body
                + ", action=" + action + ", icon=" + icon + ", cover=" + cover + ", actionColor=" + actionColor + ")";
    }

    public static final class Loader {

        private Loader() {}

        /**
         * Reads the flag list from a string array resource and resolves each flag in array order;
         * a flag with missing resources logs an error naming every resource it needs.
         */
        private List<FamilyAd> loadAll() {
            String[] flags = ResourceUtilKt.getStringArray2(FamilyAds.resId);
            ArrayList<FamilyAd> list = new ArrayList<>(flags.length);
            for (String flag : flags) {
                FamilyAd ad = FamilyAd.loader.load(flag);
                if (ad == null) {
                    AndroidUtilsKt.logError("FamilyAd",
                            "解析自有广告失败，请检查是否已配置标识为" + flag
                            + "的资源，必须包括（R.string.family_package_" + flag
                            + ", R.string.family_title_" + flag + ", R.string.family_body_" + flag
                            + ", R.string.family_action_" + flag + ", R.drawable.family_icon_" + flag
                            + ", R.drawable.family_cover_" + flag + "）");
                }
                // Unresolved entries stay in the list as null
                list.add(ad);
            }
            return list;
        }

        /**
         * Looks up a color resource by name, and a name that resolves to id 0 means there is no
         * such resource, giving null. If reading the color throws, null is returned in every
         * build.
         */
        private Integer loadColor(String key) {
            int resId = ResourceUtilKt.getResourceId(key, "color");
            Integer color = null;
            if (resId == 0) {
                return null;
            }
            try {
                color = ResourceUtilKt.getColor(resId);
            } catch (Exception e) {
                AppHolder.isDebug();
            }
            return color;
        }

        /**
         * Resolves a drawable by resource name and returns null for id 0. A failure while loading
         * is rethrown in debug builds and becomes null otherwise.
         */
        private Drawable loadDrawable(String key) {
            int resId = ResourceUtilKt.getResourceId(key, "drawable");
            Drawable drawable = null;
            if (resId == 0) {
                return null;
            }
            try {
                drawable = ResourceUtilKt.getDrawable(resId);
            } catch (Exception e) {
                if (AppHolder.isDebug()) {
                    throw e;
                }
            }
            return drawable;
        }

        /**
         * Same lookup as loadDrawable, but for string resources: null for an unknown name, rethrow
         * in debug builds, null otherwise.
         */
        private String loadString(String key) {
            int resId = ResourceUtilKt.getResourceId(key, "string");
            String text = null;
            if (resId == 0) {
                return null;
            }
            try {
                text = ResourceUtilKt.getString2(resId);
            } catch (Exception e) {
                if (AppHolder.isDebug()) {
                    throw e;
                }
            }
            return text;
        }

        /**
         * Each of these helpers puts a fixed resource-name prefix before the flag; for flag "qr"
         * this one looks up family_action_qr.
         */
        private String loadActionText(String flag) {
            return loadString("family_action_" + flag);
        }

        private Integer loadActionColor(String flag) {
            return loadColor("family_action_color_" + flag);
        }

        private String loadBody(String flag) {
            return loadString("family_body_" + flag);
        }

        private Drawable loadCover(String flag) {
            return loadDrawable("family_cover_" + flag);
        }

        private Drawable loadIcon(String flag) {
            return loadDrawable("family_icon_" + flag);
        }

        private String loadPackageName(String flag) {
            return loadString("family_package_" + flag);
        }

        private String loadTitle(String flag) {
            return loadString("family_title_" + flag);
        }

        /**
         * Returns the short flag for the running app's package, or the package name itself when
         * the map has no entry, so unlisted apps still get their own referrer tag.
         */
        public final String currentFlag() {
            String flag = flagsByPackage.get(AppHolder.getAppContext().getPackageName());
            return flag == null ? AppHolder.getAppContext().getPackageName() : flag;
        }

        /**
         * Loads the six required fields in order and stops at the first null, so a flag counts
         * only if all its strings and drawables exist. The action color is read last and may stay
         * null. For flag "qr" this reads family_package_qr through family_cover_qr, then
         * family_action_color_qr.
         */
        public final FamilyAd load(String flag) {
            String packageName = loadPackageName(flag);
            if (packageName == null) return null;
            String title = loadTitle(flag);
            if (title == null) return null;
            String body = loadBody(flag);
            if (body == null) return null;
            String action = loadActionText(flag);
            if (action == null) return null;
            Drawable icon = loadIcon(flag);
            if (icon == null) return null;
            Drawable cover = loadCover(flag);
            if (cover == null) return null;
            Integer actionColor = loadActionColor(flag);
            return new FamilyAd(flag, packageName, title, body, action, icon, cover, actionColor);
        }

        /**
         * Opens the store listing for the given package and tags the referrer as "family_" plus
         * this app's flag; when the flag is "mp3" the tag is family_mp3.
         */
        public final void openStore(String packageName, String refererLabel) {
            String flag = currentFlag();
            AndroidUtilsKt.openGooglePlayWithReferrer(AppHolder.getAppContext(), packageName, "family_" + flag,
                    refererLabel);
        }

        // Returns the first loaded ad whose app is not installed yet; with the flag set the list is shuffled first
        public final FamilyAd findUninstalledAd(boolean shuffled) {
            // Both branches scan the same list and skip the null entries left by unresolved flags;
            // shuffling only changes which uninstalled ad wins when several qualify. Every call
            // reloads all resources.
            if (shuffled) {
                for (FamilyAd ad : CollectionsKt.shuffled(loadAll())) {
                    if (ad != null && !FamilyAdInstalledKt.isInstalled(ad)) {
                        return ad;
                    }
                }
            } else {
                for (FamilyAd ad : loadAll()) {
                    if (ad != null && !FamilyAdInstalledKt.isInstalled(ad)) {
                        return ad;
                    }
                }
            }
            return null;
        }
    }
}
