/*
 * Turns a JSON array of ad unit configs into ad requests and hands them to AdRequestFactory:
 * preloading them with no view, loading them into a container, or loading by cached unit ids.
 * Every public method starts with parseAds, which drops disabled, invalid or unreadable entries.
 * In debug builds, parseAds first applies enableOverrides and prioritySource to each entry.
 * buildRequests then maps the surviving configs to requests through toRequest and can add a
 * FamilyAdRequest. The two private fields are shared state read on every parse.
 */
package ad.request

import android.text.TextUtils
import android.view.ViewGroup
import com.library.util.logDebug
import com.library.common.base.AppHolder
import ad.request.AdRequestKt.toRequest
import ads.loader.AdEventListener
import ads.loader.AdLoader
import ads.loader.AdRequest
import ads.loader.AdRequestFactory
import ads.loader.AdViewBase.FrameConfig
import ads.loader.VisibilityListener
import family.ad.FamilyAdRequest
import org.json.JSONArray

/**
 * 远程广告配置：从 JSON 字符串解析广告单元列表，
 * 构造对应的 [AdRequest] 并进行组合加载/预加载。
 *
 * 约定：
 * - **source**：平台标识。
 * - **enable**（可选）：默认 `true`；为 `false` 时跳过该条。
 * - 调试环境下可按 source 通过 [enableOverrides] 强制开启/关闭某条配置，
 *   与 [prioritySource] 相同的 source 的 **priority** 置为 1000。
 */
object RemoteAdConfig {

    /**
     * Keyed by source. A non-null value overwrites the entry's enable field, and only in debug
     * builds.
     */
    private val enableOverrides: MutableMap<String, Boolean> = linkedMapOf()
    private var prioritySource: String? = null

    /**
     * Returns null for null or non-array input. Otherwise it returns a possibly empty list of
     * enabled, valid configs in array order. An element that is not an object, or whose AdConfig
     * throws, is logged and skipped without stopping the loop.
     */
    private fun parseAds(jsonConfig: String?): List<AdConfig>? {
        if (jsonConfig == null) return null
        val jsonArray = try {
            JSONArray(jsonConfig)
        } catch (e: Exception) {
            AppHolder.isDebug()
            null
        } ?: return null

        val result = ArrayList<AdConfig>()
        for (i in 0 until jsonArray.length()) {
            try {
                val json = jsonArray.getJSONObject(i)
                if (AppHolder.isDebug()) {
                    val source = json.optString("source")
                    val enableOverride = enableOverrides[source]
                    if (enableOverride != null) {
                        logDebug("RemoteAd", "强制${if (enableOverride) "开启" else "关闭"}配置：json:$json")
                        json.put("enable", enableOverride)
                    }
                    when (source) {
                        "pg" -> {
                        }
                    }
                    // optString yields a non-null string, so a null prioritySource never matches
                    // and no priority is changed.
                    if (source == prioritySource) {
                        json.put("priority", 1000)
                    }
                }
                // A missing enable counts as true, so {"source":"x"} is kept as long as AdConfig
                // reports it valid.
                if (json.optBoolean("enable", true)) {
                    val ad = AdConfig(json)
                    if (ad.isValid) {
                        result.add(ad)
                    }
                } else {
                    logDebug("RemoteAd", "配置未启用：$json")
                }
            } catch (e: Exception) {
                logDebug("RemoteAd", "配置解析失败：$jsonConfig")
            }
        }
        return result
    }


    /**
     * A config whose toRequest throws is dropped in release builds but rethrown in debug builds.
     * With debug true, a FamilyAdRequest at priority 0 is appended last, so the list is non-empty
     * even when the JSON yields nothing.
     */
    private fun buildRequests(jsonConfig: String?, debug: Boolean = false): List<AdRequest<*>> {
        val requests = ArrayList<AdRequest<*>>()
        parseAds(jsonConfig)?.forEach {
            val request = try {
                toRequest(it)
            } catch (e: Exception) {
                if (AppHolder.isDebug()) throw e
                null
            }
            if (request != null) {
                requests.add(request)
            }
        }
        if (debug) {
            requests.add(FamilyAdRequest(false).apply { setPriority(0) })
        }
        return requests
    }

    /**
     * 判定是否存在可用（已缓存）的广告。
     */
    fun hasActiveAd(jsonConfig: String): Boolean {
        // True only if some parsed config has a non-empty unitId that the factory reports as
        // cached. Null or unparsable JSON gives false.
        return parseAds(jsonConfig)
            ?.map { it.unitId }
            ?.any { unitId ->
                !TextUtils.isEmpty(unitId)
                        && AdRequestFactory.instance.isCached(unitId)
            }
            ?: false
    }

    /**
     * 远程配置批量预加载广告。
     *
     * @param jsonConfig 广告配置
     */
    fun preloadAds(jsonConfig: String?) {
        val requests: List<AdRequest<*>> = buildRequests(jsonConfig)
        if (requests.isNullOrEmpty()) return

        // All requests are combined into one loader and started without a container, so nothing is
        // shown from this call.
        AdRequestFactory.instance
            .combine(*requests.toTypedArray())
            .loadWithoutContainer()
    }


    /**
     * 加载指定广告列表（展示模式，带容器 ViewGroup）。
     *
     * 与 [showAdsFromConfig] 的区别：
     * - 不从 JSON 解析 unitId 做"缓存检测后加载"，而是直接把解析出来的广告请求作为可展示请求列表组合加载。
     *
     * @param jsonConfig 广告配置（JSON）。
     * @param container 广告展示容器。
     * @param frameConfig 广告视图的展示布局。
     * @param visibilityListener 可见性变化监听（可选）。
     * @param adEventListener 广告事件监听（可选）。
     * @param debug 是否追加 [FamilyAdRequest] 调试广告。
     */
    @JvmOverloads
    fun showAds(
        jsonConfig: String?,
        container: ViewGroup,
        frameConfig: FrameConfig = FrameConfig(),
        visibilityListener: VisibilityListener? = null,
        adEventListener: AdEventListener? = null,
        debug: Boolean = false
    ) {
        // No cache check is made here. With debug true, the appended FamilyAdRequest keeps this
        // list non-empty.
        val requestList = buildRequests(jsonConfig, debug)
        if (requestList.isEmpty()) return

        AdRequestFactory.instance
            .combine(*requestList.toTypedArray())
            .load(frameConfig, container, visibilityListener, adEventListener)
    }


    /**
     * 从 JSON 配置中加载广告（展示模式，带容器 ViewGroup）。
     *
     * 流程：
     * 1. 从 JSON 里提取全部非空的 unitId；
     * 2. 如果本地缓存命中任一 unitId，按全部 unitId 走缓存加载并展示；
     * 3. 否则根据 [debug] 标记决定是否以 [FamilyAdRequest] 兜底加载，不兜底时直接返回。
     *
     * @param jsonConfig 广告配置（JSON）。
     * @param adContainer 广告展示容器。
     * @param frameConfig 广告视图的展示布局。
     * @param visibilityListener 可见性变化监听（可选）。
     * @param listener 广告事件监听（可选）。
     * @param debug 是否追加 [FamilyAdRequest] 调试广告。
     */
    @JvmOverloads
    fun showAdsFromConfig(
        jsonConfig: String,
        adContainer: ViewGroup?,
        frameConfig: FrameConfig = FrameConfig(),
        visibilityListener: VisibilityListener? = null,
        listener: AdEventListener? = null,
        debug: Boolean = false
    ) {
        // A null parse result becomes an empty list, which makes hasCached false.
        val ids = parseAds(jsonConfig)?.mapNotNull {
            val id = it.unitId
            if (TextUtils.isEmpty(id)) null else id
        }.orEmpty()

        val hasCached = ids.any { AdRequestFactory.instance.isCached(it) }

        // Example: for ids [a, b] with only b cached, the loader is fromKeys(a, b). With neither
        // cached and debug false, the method returns without loading.
        val loader: AdLoader = if (hasCached) {
            AdRequestFactory.instance.fromKeys(*ids.toTypedArray())
        } else if (debug) {
            AdRequestFactory.instance.combine(FamilyAdRequest(false))
        } else {
            return
        }

        loader.load(frameConfig, adContainer, visibilityListener, listener)
    }
}
