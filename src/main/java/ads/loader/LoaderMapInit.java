/*
 * Supplies a new empty loader map when the registry's lazy holder is first read; the 0 passed to
 * Lambda is its argument count.
 */
package ads.loader;

import java.util.HashMap;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

final
class LoaderMapInit extends Lambda<HashMap<String, AdLoader>> implements Function0<HashMap<String, AdLoader>> {

    public static final
    LoaderMapInit instance = new LoaderMapInit();

    /*default*/
    LoaderMapInit() {
        super(0);
    }

    @Override
    public final
    HashMap<String, AdLoader> invoke() {
        return new HashMap<>();
    }

}
