package ads;

/** @noinspection InstantiationOfUtilityClass*/
public final
class ResourceIdFour {

    /**
     * Two string resource ids kept together in one holder class.
     */
    public static final
    int resIdFirst = R.string.comments_enabled,
        resIdSecond = R.string.delete;
}
