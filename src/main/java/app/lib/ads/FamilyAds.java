package app.lib.ads;

import com.selletra.videoking.R;

/** The string array that lists the flags of the house ads, in the order they are offered. */
public final class FamilyAds {

    /**
     * Reordering the array's entries changes which house ad is offered first.
     */
    public static final int resId = R.array.family_ads;
}
