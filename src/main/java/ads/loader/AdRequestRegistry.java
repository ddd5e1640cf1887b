package ads.loader;

import static com.library.util.AndroidUtilsKt.lazyNone;

import java.util.HashMap;

import kotlin.Lazy;

/**
 * 广告请求注册表
 */
public final
class AdRequestRegistry {

    public static final
    AdRequestRegistry instance = new AdRequestRegistry();

    private
    AdRequestRegistry() {}

    /**
     * Maps are created on first use; neither is synchronized.
     */
    private static final
    Lazy requestMap$delegate = lazyNone(RequestMapInit.instance);

    private final
    HashMap<String, AdRequest<?>> getRequestMap() {
        return (HashMap<String, AdRequest<?>>) requestMap$delegate.getValue();
    }

    private static final
    Lazy managerMap$delegate = lazyNone(ManagerMapInit.instance);

    private final
    HashMap<String, AdLoader> getManagerMap() {
        return (HashMap<String, AdLoader>) managerMap$delegate.getValue();
    }


    /**
     * Keys are joined request keys such as "a_b", as built by AdRequestFactory.combine.
     */
    public
    void putManager(String adKeys, AdLoader manager) {
        getManagerMap().put(adKeys, manager);
    }


    /**
     * A later request with the same key replaces the earlier one.
     */
    public
    void putRequest(AdRequest<?> request) {
        getRequestMap().put(request.getKey(), request);
    }

    public
    AdLoader getManager(String adKeys) {
        return getManagerMap().get(adKeys);
    }

    public
    AdRequest<?> getRequest(String key) {
        return getRequestMap().get(key);
    }

    public
    void removeManager(String adKeys) {
        getManagerMap().remove(adKeys);
    }

    public
    void removeRequest(String key) {
        getRequestMap().remove(key);
    }

}
