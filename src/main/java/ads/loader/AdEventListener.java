/*
 * Receives show, click and close events for an ad key; each callback does nothing unless
 * overridden, and Defaults holds matching static no-ops.
 */
package ads.loader;

public
interface AdEventListener {

    default void onShow(String key) {}

    default void onClick(String key) {}

    default void onClose(String key) {}

    final class Defaults {

        public static
        void onShow(AdEventListener target, String key) {}

        public static
        void onClick(AdEventListener target, String key) {}

        public static
        void onClose(AdEventListener target, String key) {}
    }

}
