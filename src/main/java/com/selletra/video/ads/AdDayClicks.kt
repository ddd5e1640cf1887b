/*
 * Counts ad clicks per calendar day in a preference string of the form "<ms>,<count>", tells
 * callers whether today's count is still below a configured daily maximum, and logs at most one
 * analytics event per day once that maximum is reached. As an ad event listener, onClick resets
 * the count when the stored timestamp is on another day, increments it, and passes the new count
 * to reportDayClicks, which picks the largest configured threshold not above it. Config values are
 * read once, when the object is initialized, with defaults when reading yields null.
 */
package com.selletra.video.ads

import com.selletra.video.analytics.AnalyticsHelper
import com.selletra.video.analytics.logEvent
import com.selletra.video.base.BaseActivity
import com.selletra.video.extension.AdConfig
import com.library.util.PreferenceDelegate
import com.library.util.DateUtilsKt.isSameDay
import com.library.util.logDebug
import com.library.util.now
import ads.loader.AdEventListener
import com.library.common.base.AppHolder.runCatchingOrNull
import org.json.JSONObject

object AdDayClicks : AdEventListener {

    /**
     * Ad config JSON; the keys read here are "day_max_clicks", "day_clicks_report" and "black_list".
     */
    private val config = AdConfig.instance.funAdsController

    // 解析上报事件的广告点击次数阈值列表
    private val dayClickThresholds = runCatchingOrNull {
        // A value such as "5, 8, 10" becomes [5, 8, 10]; one entry that is not an integer makes
        // the block yield no list, so the default list applies.
        JSONObject(config).getString("day_clicks_report").split(",").map { it.trim().toInt() }
    }
        ?: listOf(5, 8, 10)  // 默认值
    private val dayMaxClicks = runCatchingOrNull { JSONObject(config).optInt("day_max_clicks", 10) }
        ?: 10
    /**
     * A count stored for an earlier day reads as 0, so the limit lifts when the day changes.
     */
    val isUnderDayLimit get() = todayClicks < dayMaxClicks

    private val blackList = runCatchingOrNull { JSONObject(config).optString("black_list") }
        .orEmpty()

    @JvmStatic
    fun finishIfBlacklisted(host: BaseActivity) {
        val appId = AnalyticsHelper.getAppId()
        // The whole black_list string is compared to the app id, ignoring case; a blank app id
        // never finishes the activity.
        if (appId.isNotBlank() && blackList.equals(appId, ignoreCase = true))host.finish()
    }
    /**
     * Default stamps the current time with count 0.
     */
    private var adDayClicks by PreferenceDelegate("${now()},0", "ads")  // <ms,times>
    /**
     * 0 means nothing has been reported yet; an event is reported only when this time is on
     * another day than the click.
     */
    private var adDayClicksReportedTime by PreferenceDelegate(0L, "ads")

    private val todayClicks
        get() = runCatchingOrNull {
            val (ts, times) = adDayClicks.split(",")
            if (isSameDay(ts.toLong(), now())) times.toInt() else 0
        } ?: 0

    override fun onClick(key: String) {
        runCatchingOrNull {
            val (time, times) = adDayClicks.split(",")
            val clickTime = now()
            val oldTimes = if (isSameDay(time.toLong(), clickTime)) times.toInt() else 0
            val newTimes = oldTimes + 1
            adDayClicks = "$clickTime,$newTimes"
            logDebug("AdDayClicks", "oldTimes=$times newTimes=$newTimes")
            // Every click at or above the maximum calls reportDayClicks, which logs at most once
            // per day.
            if (newTimes >= dayMaxClicks)reportDayClicks(clickTime, newTimes)
        }
    }

    // 根据配置列表动态上报事件
    private fun reportDayClicks(clickTime: Long, newTimes: Int) =
        runCatchingOrNull {
            val reportedTime = adDayClicksReportedTime
            if (!isSameDay(clickTime, reportedTime)) {
                // 找到小于等于 newTimes 的最大阈值
                val threshold = dayClickThresholds.reversed().firstOrNull { newTimes >= it }
                // Scanning from the end assumes ascending thresholds: with day_max_clicks 9 and
                // [5, 8, 10], count 9 selects 8 and logs "ad_day_clicks_8".
                if (threshold != null) {
                    val eventName = "ad_day_clicks_$threshold"
                    logDebug("AdDayClicks", "report $eventName times=$newTimes appId=${AnalyticsHelper.getAppId()}")
                    logEvent(eventName, AnalyticsHelper.getAppId())
                    // Set only after logging, so a count below every threshold is checked again on
                    // later clicks that day.
                    adDayClicksReportedTime = clickTime
                }
            }
        }
}
