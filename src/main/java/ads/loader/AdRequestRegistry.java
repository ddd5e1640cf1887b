/*
 * Tracks in-flight requests by key and loaders by combined key string, in two static maps created
 * on first use. Requests add themselves when load starts and remove themselves in finish; putting
 * an existing key replaces its value.
 */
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
     * Static, so every access through instance shares the same maps; RequestMapInit only supplies
     * the empty map.
     */
    private static final
    Lazy<HashMap<String, AdRequest<?>>> requestMap = lazyNone(RequestMapInit.instance);

    private final
    HashMap<String, AdRequest<?>> getRequestMap() {
        return requestMap.getValue();
    }

    private static final
    Lazy<HashMap<String, AdLoader>> loaderMap = lazyNone(LoaderMapInit.instance);

    private final
    HashMap<String, AdLoader> getLoaderMap() {
        return loaderMap.getValue();
    }


    public
    void putLoader(String adKeys, AdLoader loader) {
        getLoaderMap().put(adKeys, loader);
    }


    public
    void putRequest(AdRequest<?> request) {
        getRequestMap().put(request.getKey(), request);
    }

    /**
     * Returns null when no loader has been put for that string.
     */
    public
    AdLoader getLoader(String adKeys) {
        return getLoaderMap().get(adKeys);
    }

    public
    AdRequest<?> getRequest(String key) {
        return getRequestMap().get(key);
    }

    public
    void removeLoader(String adKeys) {
        getLoaderMap().remove(adKeys);
    }

    public
    void removeRequest(String key) {
        getRequestMap().remove(key);
    }

}
