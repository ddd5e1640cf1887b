package ads.loader;

/**
 * Callbacks for one request; at most one of onSuccess or onFailure follows onStart.
 */
public
interface RequestCallback<AdData> {

    /**
     * 广告请求开始
     */
    void onStart(String key);

    /**
     * 广告请求成功
     *
     * @param isTimeout 本地请求是否已超时
     */
    void onSuccess(String key, AdData adData, boolean isTimeout);

    /**
     * 广告请求失败
     *
     * @param isTimeout 是否是因为请求超时
     */
    void onFailure(String key, boolean isTimeout);

}
