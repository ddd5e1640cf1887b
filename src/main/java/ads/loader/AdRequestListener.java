/*
 * Told when a request ends, either with its new cache entry or with failure.
 */
package ads.loader;

/**
 * 广告请求事件监听器
 */
public
interface AdRequestListener {

    /**
     * 广告请求成功
     * @param isTimeout 本地请求是否已超时
     */
    void onRequestSuccess(AdRequest<?> adRequest, AdEntry<?> adEntry, boolean isTimeout);

    void onRequestFailed(AdRequest<?> adRequest);

}
