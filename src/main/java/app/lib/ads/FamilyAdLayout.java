package app.lib.ads;

import com.selletra.videoking.R;

/** The layout a house ad is inflated from. */
public final class FamilyAdLayout {

    /**
     * The house ad layout; the ids in FamilyAdViews must exist in it.
     */
    public static final int resId = R.layout.layout_family_ad;
}
