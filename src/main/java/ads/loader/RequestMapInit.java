/*
 * Supplies a new empty request map when the registry's lazy holder is first read; super(0)
 * declares a function of no arguments.
 */
package ads.loader;

import java.util.HashMap;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

final
class RequestMapInit extends Lambda<HashMap<String, AdRequest<?>>> implements Function0<HashMap<String, AdRequest<?>>> {

    public static final
    RequestMapInit instance = new RequestMapInit();

    /*default*/
    RequestMapInit() {
        super(0);
    }

    @Override
    public final
    HashMap<String, AdRequest<?>> invoke() {
        return new HashMap<>();
    }

}
