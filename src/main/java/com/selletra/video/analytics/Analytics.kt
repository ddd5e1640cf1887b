package com.selletra.video.analytics

import android.app.Activity
import android.view.View
import com.library.common.base.AppHolder
import com.library.util.findActivity
import com.library.util.logDebug
import com.selletra.video.extension.eventName
import com.umeng.analytics.MobclickAgent

/**
 * Sends an analytics event to UMeng; the label, when given, is sent with it.
 */
@JvmOverloads
fun logEvent(event: String, label: String? = null) {
    // The application context, so events can be sent with no activity at hand. AppHolder must
    // already be attached.
    val context = AppHolder.appContext
    // A null label goes to the two-argument onEvent rather than being sent as a null label.
    if (label == null) {
        MobclickAgent.onEvent(context, event)
    } else {
        MobclickAgent.onEvent(context, event, label)
    }
    logDebug("Analytics", event, label)
}

/** [logEvent] under the name its Java and Kotlin callers use. */
@JvmOverloads
fun logEventDefault(event: String, label: String? = null) = logEvent(event, label)

/** [logEvent] under the name the editors' tasks use. */
@JvmOverloads
fun logEventWithData(event: String, label: String? = null) = logEvent(event, label)

/**
 * Logs a click on this view; without a label, the screen that hosts the view (its activity's
 * event name) is the label.
 */
@JvmOverloads
fun View.report(event: String, label: String? = null) = logEvent(event, label ?: findActivity()?.eventName())

/** Java entry to [logEvent]. */
object Analytics {
    // JvmStatic lets Java call Analytics.logEventDefault directly. JvmOverloads adds a
    // one-argument form for Java.
    @JvmStatic
    @JvmOverloads
    fun logEventDefault(event: String, label: String? = null) = logEvent(event, label)
}

/** Helpers for click events and the values that go with them. */
object AnalyticsHelper {

    /** The application id (package name) of this install. */
    @JvmStatic
    fun getAppId(): String = AppHolder.appContext.packageName

    /**
     * Throws Resources.NotFoundException for an id the app does not have.
     */
    @JvmStatic
    fun resolveString(resId: Int): String = AppHolder.appContext.getString(resId)

    /** Logs a click on the view, as [report]. */
    @JvmStatic
    @JvmOverloads
    fun logClick(view: View, event: String, label: String? = null) = view.report(event, label)

    /** Logs a click on the activity's screen; without a label, the screen's event name is the label. */
    @JvmStatic
    @JvmOverloads
    fun reportClickEvent(activity: Activity, event: String, label: String? = null) = logEvent(event, label ?: activity.eventName())
}
