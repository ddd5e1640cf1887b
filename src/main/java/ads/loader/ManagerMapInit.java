package ads.loader;

import java.util.HashMap;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

/**
 * Factory for the lazy loader map; each call returns a new empty map.
 */
final
class ManagerMapInit extends Lambda<HashMap<String, AdLoader>> implements Function0<HashMap<String, AdLoader>> {

    public static final
    ManagerMapInit instance = new ManagerMapInit();

    /*default*/
    ManagerMapInit() {
        super(0);
    }

    @Override
    public final
    HashMap<String, AdLoader> invoke() {
        return new HashMap<>();
    }

}
