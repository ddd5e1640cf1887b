/*
 * Builds AdLoader objects from requests or keys and answers cache checks through AdCache, which
 * evicts a stale entry as it checks.
 */
package ads.loader;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;

/**
 * 广告请求工厂
 */
public final
class AdRequestFactory {

    public static final
    AdRequestFactory instance = new AdRequestFactory();

    private
    AdRequestFactory() {}

    /**
     * 判断一个广告请求是否有缓存
     */
    public
    boolean isCached(String adKey) {
        return AdCache.instance.isValid(adKey);
    }

    public
    AdLoader combine(AdRequest<?>... adRequests) {
        Collection<String> keys = new ArrayList<>(adRequests.length);
        for (AdRequest<?> adRequest : adRequests) keys.add(adRequest.getKey());
        // Keys are joined with underscores, so requests keyed a and b look up the loader
        // registered as a_b.
        String id = TextUtils.join("_", keys);
        AdLoader loader = AdRequestRegistry.instance.getLoader(id);
        // The loader is not registered here, so later calls keep creating new ones until something
        // calls putLoader.
        if (loader == null) loader = new AdLoader(Arrays.copyOf(adRequests, adRequests.length));
        return loader;
    }

    public
    AdLoader fromKeys(String... adKeys) {
        // The array is copied, so later changes to the caller's array leave the loader's keys
        // alone; no registry lookup happens here.
        return new AdLoader(Arrays.copyOf(adKeys, adKeys.length));
    }
}
