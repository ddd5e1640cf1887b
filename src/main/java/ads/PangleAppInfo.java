package ads;

/** @noinspection InstantiationOfUtilityClass*/
public final
class PangleAppInfo {

    /**
     * The app name and app id strings that PangleAd passes to the ad SDK at init.
     */
    public static final
    int appName = R.string.comments_enabled,
        appId = R.string.delete;
}
