package app.lib.ads;

import com.selletra.videoking.R;

/** The view ids inside the house ad layout. */
public final class FamilyAdViews {

    /**
     * Each id must exist in layout_family_ad, or finding that view returns null.
     */
    public static final int cover = R.id.family_cover;
    public static final int title = R.id.family_title;
    public static final int body = R.id.family_body;
    public static final int icon = R.id.family_icon;
    public static final int action = R.id.family_action;
}
