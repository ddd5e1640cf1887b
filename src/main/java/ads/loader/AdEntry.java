/*
 * One loaded ad result with its expiry time and show limit; AdCache evicts it once isValid turns
 * false, and show builds a new view object from adViewClass and binds the data into a container.
 */
package ads.loader;

import static com.library.util.AndroidUtilsKt.logDebug;
import static com.library.util.AndroidUtilsKt.newInstance;

import android.view.ViewGroup;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * 单个广告请求结果
 */
public final
class AdEntry<AdData> {

    private final
    String key;

    private final
    AdData data;

    private final
    Class<?> adViewClass;

    private final
    String layoutKey;

    private final
    long expireTime;

    private final
    int maxShows;

    /**
     * Starts at 1, so with maxShows 1 the entry is valid before any show and invalid after the
     * first, when the count becomes 2.
     */
    private AtomicInteger showCount;

    public
    AdEntry(String key, AdData data, Class<?> adViewClass, String layoutKey, long expireTime, int maxShows) {
        this.key = key;
        this.data = data;
        this.adViewClass = adViewClass;
        this.layoutKey = layoutKey;
        this.expireTime = expireTime;
        this.maxShows = maxShows;
        showCount = new AtomicInteger(1);
    }

    public
    void release() {
    }

    public
    AdData getData() {
        return data;
    }

    public
    String getKey() {
        return key;
    }

    public
    boolean show(ViewGroup container, AdViewBase.FrameConfig config) {
        // Counted before the view is built, so a failed bind still uses up a show.
        showCount.getAndIncrement();
        Object instance = adViewClass != null ? newInstance(adViewClass) : null;
        // Any instance that is not an AdViewBase, or a null adViewClass, ends as a logged failure
        // returning false.
        AdViewBase adViewBase = instance instanceof AdViewBase ? (AdViewBase) instance : null;
        boolean result = false;
        if (adViewBase == null) {
            logDebug("AdLoader", "加载广告布局实例失败,请检查请求ID:" + key + " 的布局设置是否正确");
        } else {
            adViewBase.setLayoutName(layoutKey);
            result = adViewBase.bindTo(container, key, data, config);
            if (!result)
                logDebug("AdLoader", "绑定失败 " + adViewBase.getClass().getSimpleName() + " ID:" + key);
        }
        return result;
    }

    public
    boolean isValid() {
        return expireTime > System.currentTimeMillis() && showCount.get() <= maxShows;
    }
}
