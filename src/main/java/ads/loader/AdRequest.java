/*
 * Base for one ad request, ordered by priority and identified by key. load registers the request
 * and either hands straight to doLoad or, for direct loads, requires a network and arms a local
 * timeout first. Subclasses report through onSuccess or onFailure; both pass through finish, which
 * unregisters the request and cancels the timer, and then the listener and optional callback are
 * told.
 */
package ads.loader;

import static com.library.util.AndroidUtilsKt.isNetworkConnected;
import static com.library.util.AndroidUtilsKt.logDebug;

import com.library.util.HandlerUtilKt;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

/**
 * 广告请求基类
 */
public abstract
class AdRequest<AdData> implements Comparable<AdRequest<?>> {

    private final
    String key;

    private final
    Class<?> adViewClass;

    private
    RequestCallback callback;

    private
    String layoutName;

    private
    int priority;

    private
    long cacheDuration;

    /**
     * 本地请求超时时间
     */
    private
    long timeoutMs;

    /**
     * 开始请求时间
     */
    private
    long startTime;

    /**
     * 本地请求是否超时
     */
    private
    boolean timedOut;

    private
    boolean finished;

    private
    String[] extraKeys;

    private
    int maxShows;

    public
    AdRequest(String key, Class<?> adViewClass) {
        this.key = key;
        this.adViewClass = adViewClass;
        // Defaults: cached results expire 15 minutes (900000 ms) after success, the local timeout
        // is 8000 ms, and each entry may be shown once.
        cacheDuration = 15 * 60 * 1000;
        timeoutMs = 8 * 1000;
        maxShows = 1;
    }

    public final
    AdRequest<AdData> setTimeout(long timeout) {
        // Negative values are ignored; 0 is kept and turns the timer off in scheduleTimeout.
        if (timeout >= 0) timeoutMs = timeout;
        return this;
    }

    /**
     * Both result paths call this listener without a null check, so it must be set before load.
     */
    public AdRequestListener listener;

    private final
    Runnable timeoutRunnable = new Runnable() {
        @Override
        public
        void run() {
            // Marked before onFailure so its log and callback report the timeout; if the request
            // already finished, finish swallows this failure.
            timedOut = true;
            onFailure("local_timeout", null);
        }
    };

    private
    void scheduleTimeout() {
        startTime = System.currentTimeMillis();
        logDebug("AdLoader", "开始从网络请求", "请求ID:" + key, "开始时间:" + startTime);
        timedOut = false;
        if (timeoutMs > 0) {
            logDebug("AdLoader", "设置本地超时时间:" + timeoutMs, "请求ID:" + key, "开始时间:" + startTime);
            // Removing first keeps a single pending timer when the timeout is re-armed, as
            // inheritFrom does.
            HandlerUtilKt.removeCallbacks(timeoutRunnable);
            HandlerUtilKt.postDelayed(timeoutRunnable, timeoutMs);
        }
    }

    private
    void finish(Function0<Unit> onRequestFinished) {
        // Only the first outcome runs this body. Failure notifications live inside
        // onRequestFinished and are skipped on a later call, whereas handleSuccess notifies after
        // finish regardless, so a success arriving after the timeout still reaches the listener
        // with timedOut true.
        if (finished) return;
        finished = true;
        AdRequestRegistry.instance.removeRequest(key);
        HandlerUtilKt.removeCallbacks(timeoutRunnable);
        if (onRequestFinished != null) onRequestFinished.invoke();
    }

    /**
     * 发起核心请求
     */
    protected abstract
    void doLoad(String[] providedKeys);

    private
    void beginRequest() {
        logDebug("AdLoader", "开始发起请求过程", "请求ID:" + key);
        if (callback != null) callback.onStart(key);
        // Registered under its key; another request with the same key overwrites this entry, and
        // whichever finishes first removes it.
        AdRequestRegistry.instance.putRequest(this);
    }

    /**
     * 请求是否满足条件
     */
    protected
    boolean checkCondition() {
        return true;
    }

    /**
     * Sets finished before notifying listeners; listener must be set or this throws.
     */
    private
    void handleSuccess(String reason, AdEntry<?> entry) {
        logDebug("AdLoader", "请求成功", "状态代码:" + reason, "请求ID:" + key, "开始时间:" + startTime, "是否超时:" + timedOut);
        finish(null);
        listener.onRequestSuccess(this, entry, timedOut);
        if (callback != null) callback.onSuccess(key, entry.getData(), timedOut);
    }

    /**
     * @param state 请求失败的状态代码
     * @param error 错误信息
     */
    protected final
    void onFailure(String state, final Object error) {
        logDebug("AdLoader", "请求失败", "状态代码:" + state, "请求ID:" + key, "开始时间:" + startTime, "错误信息:" + error, "是否超时:" + timedOut);
        final Function0<Unit> onRequestFinished = new Function0<Unit>() {
            @Override
            public
            Unit invoke() {
                getListener().onRequestFailed(AdRequest.this);
                if (callback != null) callback.onFailure(key, timedOut);
                return Unit.INSTANCE;
            }
        };
        finish(onRequestFinished);
    }

    /**
     * 请求是否直接可以进行,默认可以
     */
    protected
    boolean isDirectLoad() {
        return true;
    }

    public final
    void load() {
        beginRequest();
        String reason;
        // The do-while(false) block lets break jump to the shared failure call with a reason.
        do {
            if (!checkCondition()) {
                logDebug("AdLoader", "不满足附加条件，不能发起请求", "请求ID:" + key, "开始时间:" + startTime);
                reason = "condition_failure";
                break;
            }
            // Non-direct loads skip both the network check and the local timeout.
            if (!isDirectLoad()) {
                doLoad(extraKeys);
                return;
            }
            if (isNetworkConnected()) {
                scheduleTimeout();
                doLoad(extraKeys);
                logDebug("AdLoader", getClass().getSimpleName() + "发起请求，请求ID:" + key);
                return;
            }
            reason = "local_no_network";
        } while (false);
        onFailure(reason, null);
    }

    public final
    AdRequest<AdData> setPriority(int priority) {
        this.priority = priority;
        return this;
    }

    public final
    int getPriority() { return priority; }

    protected final
    void onSuccess(String state, AdData data) {
        // For example, a success at time t with the default duration yields an entry expiring at t
        // + 900000 ms.
        handleSuccess(state, new AdEntry<>(key, data, adViewClass, layoutName, System.currentTimeMillis() + cacheDuration, maxShows));
    }

    public final
    void inheritFrom(AdRequest<?> another) {
        // Takes over another request's notification targets and restarts the timer with this
        // request's timeout; the registry entry and finished flag are left as they are.
        callback = another.callback;
        listener = another.listener;
        scheduleTimeout();
    }

    @Override
    public
    int compareTo(AdRequest<?> another) {
        // Higher priority sorts first: priorities 5 and 2 give 2 - 5 = -3, so the 5 comes before
        // the 2.
        return another.priority - priority;
    }

    @Override
    public
    boolean equals(Object obj) {
        return obj == this || obj instanceof AdRequest && key.equals(((AdRequest<?>) obj).key);
    }

    @Override
    public
    int hashCode() {
        return key.hashCode();
    }

    public final
    String getKey() {return key;}

    public final
    AdRequestListener getListener() {return listener;}


    protected final
    long getTimeout() {return timeoutMs;}

    public final
    void setListener(AdRequestListener listener) {this.listener = listener;}

}
