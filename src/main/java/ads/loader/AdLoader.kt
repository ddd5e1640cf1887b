/*
 * Loads one ad for a set of request keys. It first tries the cache in key order, and on a miss
 * runs live requests grouped by priority, highest group first. All requests in a group are
 * dispatched together: the first success ends the load through finish(), the next group starts
 * only once every request of the current group has failed, and running out of groups ends with no
 * ad. The loader stays in the registry under its joined key while live requests run, and successes
 * that arrive after the end go to the cache.
 */
package ads.loader

import android.text.TextUtils
import android.view.ViewGroup
import com.library.util.logDebug
import java.lang.ref.WeakReference
import java.util.SortedMap

class AdLoader {
    private val requestKeys: Array<String>
    private val requestKey: String
    /**
     * Maps each priority to its requests; null when the loader is built from keys alone, which
     * limits the load to the cache.
     */
    private var sortedRequests: SortedMap<Int, List<AdRequest<*>>>?
    private var containerRef: WeakReference<ViewGroup>? = null
    private var frameConfig: AdViewBase.FrameConfig? = null
    private var visibilityListener: VisibilityListener? = null
    private var eventListener: AdEventListener? = null
    /**
     * Requests of the running group that are still awaited; each failure removes one, and an empty
     * list starts the next group.
     */
    private var pendingRequests: MutableList<AdRequest<*>>? = null
    private var noContainer = false
    /**
     * Set once by finish(); afterwards results go to the cache and no further group starts.
     */
    private var finished = false
    private val listener = Listener()

    constructor(requests: Array<AdRequest<*>>) {
        requestKeys = requests.map { it.getKey() }.toTypedArray()
        // Keys "a" and "b" give "a_b", the key under which the registry stores this loader.
        requestKey = TextUtils.join("_", requestKeys)
        // groupBy keeps the array order inside each group, and toSortedMap orders the priorities
        // ascending.
        sortedRequests = requests
            .groupBy { it.getPriority() }
            .toSortedMap()
    }

    constructor(keys: Array<String>) {
        requestKeys = keys
        sortedRequests = null
        requestKey = TextUtils.join("_", keys)
    }


    // 从缓存读取广告
    private fun loadFromCache(onMiss: () -> Unit) {
        // Keys are tried in the given order, so an earlier key wins when several are cached.
        for (it in requestKeys) {
            val ad = AdCache.instance[it]
            logDebug(TAG, "开始从缓存请求", "请求ID:$it")
            if (ad != null) {
                finish(ad, false, true)
                return
            }
            logDebug(TAG, "从缓存请求失败", "请求ID:$it")
        }
        onMiss()
    }


    // 完成请求,要么那个请求成功，要么全部失败
    private fun finish(resource: AdEntry<out Any?>?, fromTimeout: Boolean, fromCache: Boolean) {
        // A late success, such as a second request of the same group, is kept in the cache instead
        // of being shown.
        if (finished) {
            logDebug(TAG, "请求成功且未超时,但本次请求已全局结束,数据放入缓存", "请求ID:${resource?.getKey()} 实体:${resource?.getData()}")
            AdCache.instance.put(resource)
        }else {

            val success = resource != null
            visibilityListener?.onVisibilityChanged(success)
            logDebug(
                TAG,
                "本次请求全部结束",
                "请求ID:${resource?.getKey()}",
                "是否成功:${success}",
                "是否来自超时请求:${fromTimeout}",
                "是否来自缓存:${fromCache}"
            )

            // Unregistered and marked finished before binding, so any result arriving from here on
            // takes the cache path above.
            AdRequestRegistry.instance.removeLoader(requestKey)
            finished = true
            if (resource != null) {
                val container = containerRef?.get()
                // The ad is cached, not dropped, when loading without a container, when the weakly
                // held container has been collected, or when show() returns false.
                if (!noContainer && resource.show(container, frameConfig)) {
                    if (eventListener != null) {
                        AdEventHandler.instance.addListener(resource.getKey(), eventListener!!)
                    }
                    logDebug(TAG, "广告数据绑定到界面", "请求ID:${resource.getKey()}")

                } else {
                    AdCache.instance.put(resource)
                    logDebug(
                        TAG,
                        "广告容器不存在或绑定操作失败,数据放入缓存",
                        "请求ID:${resource.getKey()}"
                    )

                }
            }
            // Clearing the groups leaves nothing for any later loadNextGroup call.
            sortedRequests?.clear()
        }
    }


    // 单个加载完成的回调
    internal fun onResult(
        request: AdRequest<*>,
        resource: AdEntry<*>?,
        fromTimeout: Boolean,
    ) {
        // A failure counts against the current group; a success ends the whole load at once.
        if (resource == null) {
            pendingRequests?.remove(request)
            pendingRequests?.apply {
                if (isEmpty()) loadNextGroup()
            }
            return
        }
        finish(resource, fromTimeout, false)
    }


    // 请求开始
    private fun start(
        container: ViewGroup?,
        visibilityListener: VisibilityListener?,
        eventListener: AdEventListener?,
    ) {
        // A null container keeps whatever container an earlier call stored.
        container?.let { this.containerRef = WeakReference(it) }
        this.visibilityListener = visibilityListener
        this.eventListener = eventListener

        visibilityListener?.onReady()
        loadFromCache {
            // Loaders built from keys alone stop here, with the ad reported as not visible.
            if (sortedRequests == null) {
                this.visibilityListener?.onVisibilityChanged(false)
                logDebug(TAG, "本次请求全部结束", "只从缓存请求广告失败")
            } else {
                AdRequestRegistry.instance.putLoader(requestKey, this)
                loadNextGroup()
            }
        }
    }

    private fun loadNextGroup() {
        if (finished) return

        val sortedRequests = sortedRequests ?: return
        if (sortedRequests.isEmpty()) {
            finish(null, false, false)
        } else {
            // lastKey is the largest priority, so with priorities 1, 1 and 3 the priority-3
            // request runs alone first, then both priority-1 requests together.
            val group = sortedRequests.remove(sortedRequests.lastKey())
            val nextGroup = group?.toMutableList()
            // Assigned before dispatch, so a request that calls back synchronously leaves this
            // group; the loop walks the group as it was.
            pendingRequests = nextGroup
            for (request in group.orEmpty()) {
                dispatchRequest(request)
            }
        }
    }

    private fun dispatchRequest(request: AdRequest<*>) {
        request.setListener(listener)
        // When a request with the same key is already registered, the new one, with this loader's
        // listener already set, is passed to it through inheritFrom instead of being loaded a
        // second time.
        val existingRequest = AdRequestRegistry.instance.getRequest(request.getKey())
        if (existingRequest != null) {
            logDebug(TAG, "存在Id为${existingRequest.getKey()}的请求，替换当前请求")
            existingRequest.inheritFrom(request)
        } else {
            logDebug(TAG, "不存在Id为${request.getKey()}的请求，发起新的请求")
            request.load()
        }
    }


    internal inner class Listener : AdRequestListener {
        override fun onRequestSuccess(
            adRequest: AdRequest<*>,
            resource: AdEntry<*>,
            fromTimeout: Boolean,
        ) {
            onResult(adRequest, resource, fromTimeout)
        }

        override fun onRequestFailed(
            adRequest: AdRequest<*>
        ) {
            // onResult() starts the next group only once the whole current group has failed.
            onResult(adRequest, null, false)
        }
    }


    // 加载广告且没有数据容器
    fun loadWithoutContainer(visibilityListener: VisibilityListener? = null) {
        // Forces the no-container path, so any ad found is cached rather than shown.
        noContainer = true
        start(null, visibilityListener, null)
    }


    // 加载
    fun load(
        frameConfig: AdViewBase.FrameConfig?,
        container: ViewGroup?,
        visibilityListener: VisibilityListener?,
        eventListener: AdEventListener?,
    ) {
        // Reset in case an earlier loadWithoutContainer call on this loader set it.
        noContainer = false
        this.frameConfig = frameConfig
        start(container, visibilityListener, eventListener)
    }

    companion object {
        private const val TAG = "AdLoader"
    }
}
