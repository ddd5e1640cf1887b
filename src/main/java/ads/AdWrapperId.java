/*
 * Holds the adWrapper view id resource as a public constant.
 */
package ads;

/** @noinspection InstantiationOfUtilityClass*/
public final
class AdWrapperId {

    public static final
    int resId = R.id.adWrapper;
}
