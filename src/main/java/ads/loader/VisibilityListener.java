/*
 * Receives visibility changes; onReady is optional and does nothing unless overridden.
 */
package ads.loader;

public
interface VisibilityListener {

    default void onReady() {}

    void onVisibilityChanged(boolean visible);

    /**@noinspection unused*/
    final
    class Defaults {

        public static
        void onReady(VisibilityListener target) {}
    }

}
