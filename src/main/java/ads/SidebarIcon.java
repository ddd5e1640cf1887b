/*
 * Holds the ic_sidebar drawable resource id as a public constant.
 */
package ads;

/** @noinspection InstantiationOfUtilityClass*/
public final
class SidebarIcon {

    public static final
    int resId = R.drawable.ic_sidebar;
}
