/*
 * Holds one ad entry per key in a static map behind the singleton; get and isValid evict, after
 * releasing, any entry that expired or used up its shows.
 */
package ads.loader;

import java.util.HashMap;

public final
class AdCache {

    public static final
    AdCache instance = new AdCache();

    private
    AdCache() {
    }

    private static final
    HashMap<String, AdEntry<?>> ads = new HashMap<>(20);

    public
    <AdData> boolean put(AdEntry<? extends AdData> adEntry) {
        // Null or already invalid entries are refused; a valid entry replaces any earlier one with
        // the same key.
        boolean result = adEntry != null && adEntry.isValid();
        if (result) ads.put(adEntry.getKey(), adEntry);
        return result;
    }

    public
    AdEntry<?> get(String key) {
        AdEntry<?> entry = isValid(key) ? ads.get(key) : null;
        return entry;
    }

    public
    boolean isValid(String key) {
        AdEntry<?> entry = ads.get(key);
        boolean result = entry != null && entry.isValid();
        if (entry != null && !result) {
            entry.release();
            ads.remove(key);
        }
        return result;
    }
}
