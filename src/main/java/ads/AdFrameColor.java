/*
 * Holds the color resource id used as the default ad frame color.
 */
package ads;

/** @noinspection InstantiationOfUtilityClass*/
public final
class AdFrameColor {

    public static final
    int resId = R.color.line_grey;
}
