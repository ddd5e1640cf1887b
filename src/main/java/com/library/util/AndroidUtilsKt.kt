/*
 * Top-level Android helpers, most of which reach system services, resources and package data
 * through the shared appContext from AppHolder. Several helpers catch exceptions and rethrow them
 * when isDebug() is true; otherwise they fall back to a default such as null, true or false. The
 * lifecycle helpers register Application-wide callbacks that react to one activity only, and they
 * unregister themselves when they fire or when that activity is destroyed. The result-based
 * helpers pass through AssistFragmentKt.withAssistFragment, so the caller gets the result code and
 * data in a lambda. The unit conversions read the current display metrics.
 */
@file:JvmName("AndroidUtilsKt")

package com.library.util

import android.annotation.SuppressLint
import android.app.Activity
import android.app.ActivityManager
import android.app.Application
import android.app.RecoverableSecurityException
import android.content.ComponentName
import android.content.ContentResolver
import android.content.Context
import android.content.ContextWrapper
import android.content.Intent
import android.content.IntentSender
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Rect
import android.graphics.Typeface
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.net.ConnectivityManager
import android.net.Uri
import android.os.Build
import android.os.Build.VERSION.SDK_INT
import android.os.Bundle
import android.os.LocaleList
import android.os.Looper
import android.os.PowerManager
import android.provider.Settings
import android.text.TextUtils
import android.util.Log
import android.util.TypedValue
import android.view.View
import android.view.WindowManager
import android.widget.TextView
import android.widget.Toast

import androidx.core.graphics.drawable.DrawableCompat
import androidx.core.net.toFile
import androidx.core.view.doOnPreDraw
import androidx.fragment.app.FragmentActivity

import com.library.common.base.ActivityLifecycleAdapter
import com.library.common.base.AppHolder.appContext
import com.library.common.base.AppHolder.isDebug
import com.library.util.ResourceUtilKt.getString2
import common.base.res.R

import kotlinx.coroutines.suspendCancellableCoroutine

import java.util.Arrays
import java.util.Locale

import kotlin.coroutines.resume

val Uri.isFileUri: Boolean get() = scheme == "file"
val Uri.isContentUri: Boolean get() = scheme == ContentResolver.SCHEME_CONTENT

/**
 * Each key of argMap is a constructor parameter type and its value is the argument for it. Both
 * arrays come from the same map, so types and values stay in the same order. For example,
 * mapOf(String::class.java to "x") picks a constructor that takes one String. Keys are unique, so
 * each parameter type can appear only once. With the default empty map, the no-arg constructor is
 * used. In a release build, any failure returns null.
 */
@JvmOverloads
fun <T : Any> Class<T>.newInstance(argMap: Map<Class<*>, Any?> = emptyMap()): T? = try {
    // Setting isAccessible lets private constructors be invoked too.
    argMap.keys.toTypedArray().let { getDeclaredConstructor(*it).apply { isAccessible = true }.newInstance(*argMap.values.toTypedArray()) }
} catch (e: Exception) {
    if (isDebug()) throw e
    null
}

/**
 * The lazy value is not synchronized, so read it from one thread only; concurrent first reads may
 * run initialize more than once.
 */
fun <T> lazyNone(initialize: () -> T) = lazy(LazyThreadSafetyMode.NONE, initialize)

fun now() = System.currentTimeMillis()

/**
 * Finds the entry whose pid matches this process and compares its process name with the package
 * name.
 */
fun isMainProcess(): Boolean {
    val activityManager = try {
        appContext.getSystemService(Context.ACTIVITY_SERVICE) as? ActivityManager
    } catch (e: Exception) {
        if (isDebug()) {
            throw e
        }
        null
    }
    if (activityManager != null) {
        val myPid: Int = android.os.Process.myPid()
        for (processInfo in activityManager.runningAppProcesses) {
            if (processInfo.pid == myPid) {
                return processInfo.processName == appContext.packageName
            }
        }
        // This process was not found among the running processes.
        return false
    }
    // When the ActivityManager is unavailable, the process is assumed to be the main one.
    return true
}

@SuppressLint("MissingPermission")
fun isNetworkConnected(): Boolean {
    val cm = appContext.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
    val connected = cm?.let {
        try {
            it.activeNetworkInfo?.isConnected
        } catch (e: Exception) {
            if (isDebug()) {
                throw e
            }
            null
        }
    }
    return connected ?: true
}

/**
 * getApplicationInfo throws when the package is absent; that exception is caught here and turned
 * into false.
 */
fun isPackageInstalled(packageName: String): Boolean {
    val info: ApplicationInfo? = try {
        appContext.packageManager.getApplicationInfo(packageName, 0)
    } catch (e: Exception) {
        isDebug()
        null
    }
    return info != null
}

/**
 * Uses isInteractive on API 20 and above. If the power service is missing, the screen is assumed
 * to be on.
 */
fun isScreenOn(): Boolean {
    appContext.getSystemService(Context.POWER_SERVICE)?.let {
        if (it is PowerManager) {
            return if (SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH) {
                it.isInteractive
            } else {
                @Suppress("DEPRECATION")
                it.isScreenOn
            }
        }
    }
    return true
}

/**
 * Wraps callback so it only sees events for this activity. Other activities' events are dropped.
 */
fun Activity.registerActivityCallback(callback: Application.ActivityLifecycleCallbacks) {
    application.registerActivityLifecycleCallbacks(object : Application.ActivityLifecycleCallbacks {

        override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
            if (activity == this@registerActivityCallback) {
                callback.onActivityCreated(activity, savedInstanceState)
            }
        }

        override fun onActivityDestroyed(activity: Activity) {
            if (activity == this@registerActivityCallback) {
                // Unregisters before forwarding, so the Application stops holding the wrapper once
                // the activity is destroyed.
                application.unregisterActivityLifecycleCallbacks(this)
                callback.onActivityDestroyed(activity)
            }
        }

        override fun onActivityPaused(activity: Activity) {
            if (activity == this@registerActivityCallback) {
                callback.onActivityPaused(activity)
            }
        }

        override fun onActivityResumed(activity: Activity) {
            if (activity == this@registerActivityCallback) {
                callback.onActivityResumed(activity)
            }
        }

        override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {
            if (activity == this@registerActivityCallback) {
                callback.onActivitySaveInstanceState(activity, outState)
            }
        }

        override fun onActivityStarted(activity: Activity) {
            if (activity == this@registerActivityCallback) {
                callback.onActivityStarted(activity)
            }
        }

        override fun onActivityStopped(activity: Activity) {
            if (activity == this@registerActivityCallback) {
                callback.onActivityStopped(activity)
            }
        }
    })
}

/**
 * The new Configuration carries only the locale. createConfigurationContext applies it over
 * appContext's configuration, so resources from the result resolve in that locale.
 */
fun createLocaleContext(locale: Locale): Context {
    val configuration = Configuration()
    if (SDK_INT >= 24) {
        configuration.setLocales(LocaleList(locale))
    } else {
        @Suppress("DEPRECATION")
        configuration.locale = locale
    }
    return appContext.createConfigurationContext(configuration)
}

/**
 * Logs only in debug builds. The varargs are joined by Arrays.toString, so logDebug("T", "a", 1)
 * writes "[a, 1]".
 */
fun logDebug(tag: String, vararg msg: Any?) {
    if (isDebug())
        Log.d(tag, Arrays.toString(msg))
}

fun logError(tag: String, vararg msg: Any?) {
    if (isDebug())
        Log.e(tag, Arrays.toString(msg))
}

/**
 * The result arrives in block through the assist fragment instead of onActivityResult.
 */
fun FragmentActivity.startActivityForResult(intent: Intent, block: (resultCode: Int, data: Intent?) -> Unit) {
    AssistFragmentKt.withAssistFragment(this) { it.startActivityWithCallback(intent, block) }
}

fun FragmentActivity.openIntentSenderForResult(sender: IntentSender, block: (resultCode: Int, data: Intent?) -> Unit) {
    AssistFragmentKt.withAssistFragment(this) { it.startIntentSenderWithCallback(sender, block) }
}

/**
 * block runs when startActivity throws, for example when no app can handle the URL.
 */
fun Context.openUrl(url: String, block: (() -> Unit)? = null) {
    try {
        startActivity(buildBrowsableIntent(url))
    } catch (e: Exception) {
        block?.invoke()
    }
}

fun buildBrowsableIntent(url: String): Intent {
    return Intent(Intent.ACTION_VIEW).apply {
        addCategory(Intent.CATEGORY_BROWSABLE)
        data = Uri.parse(url)
    }
}

/**
 * Like the other toast helpers, this is dropped on a thread without a Looper.
 */
fun showOperationFailureToast() {
    showToast(getString2(R.string.operation_failure))
}

fun showGenericFailureToast() {
    showToast(getString2(R.string.generic_failure))
}

fun showSuccessToast() {
    showToast(getString2(R.string.operation_success))
}

/**
 * Writes one debug line per key. Each line is prefixed with this bundle's hashCode so that nested
 * bundles can be told apart.
 */
fun Bundle.logBundle() {
    keySet().toList().forEach { key ->
        var value = get(key)
        when (value) {
            is Bundle -> {
                value.logBundle()
                // A nested bundle is logged through its own keys, and no line is written for the
                // key that holds it.
                return@forEach
            }
            is Array<*> -> {
                value = Arrays.toString(value)
            }
            is List<*> -> {
                value = Arrays.toString(value.toTypedArray())
            }
        }
        logDebug("BundleInfo", "Bundle:${hashCode()} ${key}=${value ?: "null"}")
    }
}

/**
 * When onlyTipsWhenFail is false, a failed start is ignored with no feedback.
 */
fun Context.safeStartActivity(intent: Intent, onlyTipsWhenFail: Boolean) {
    try {
        startActivity(intent)
    } catch (e: Exception) {
        if (onlyTipsWhenFail) {
            showToast(getString(R.string.operation_failure))
        }
    }
}

/**
 * Changes this drawable's bounds in place. For example, a 24x24 drawable scaled by 1.5 gets bounds
 * 0,0,36,36.
 */
fun Drawable.scaleDrawable(scale: Float): Drawable {
    setBounds(0, 0, (intrinsicWidth * scale).toInt(), (intrinsicHeight * scale).toInt())
    return this
}

fun TextView.setBold(isBold: Boolean) {
    typeface = if (isBold) {
        Typeface.DEFAULT_BOLD
    } else {
        Typeface.DEFAULT
    }
}

/**
 * Compound drawables are drawn using their bounds. Drawables that already have bounds, such as
 * ones from scaleDrawable, keep them; empty ones get their intrinsic size. start and end follow
 * the layout direction.
 */
fun TextView.setDrawables(start: Drawable? = null, top: Drawable? = null, end: Drawable? = null, bottom: Drawable? = null) {
    start?.assertBounds()
    top?.assertBounds()
    end?.assertBounds()
    bottom?.assertBounds()
    setCompoundDrawablesRelative(start, top, end, bottom)
}

/**
 * The bitmap takes the view's current size, so call this after layout; Bitmap.createBitmap throws
 * when the width or height is zero.
 */
fun View.snapshot(bitmapConfig: Bitmap.Config = Bitmap.Config.ARGB_8888): Bitmap = Bitmap.createBitmap(width, height, bitmapConfig).also { v ->
    val canvas = Canvas(v)
    background?.let {
        it.draw(canvas)
    }
    draw(canvas)
}

/**
 * Runs block once, on the first stop that happens while the screen is interactive. Stops with the
 * screen off keep the callback registered until a later stop or the activity's destroy.
 */
fun Activity.afterStopped(block: (Activity) -> Unit) {
    application.registerActivityLifecycleCallbacks(object : ActivityLifecycleAdapter() {
        override fun onActivityStopped(activity: Activity) {
            if (this@afterStopped == activity && isScreenOn()) {
                application.unregisterActivityLifecycleCallbacks(this)
                block(this@afterStopped)
            }
        }

        override fun onActivityDestroyed(activity: Activity) {
            // Without this, a callback that never fired would stay registered after the activity
            // is gone.
            if (this@afterStopped == activity) application.unregisterActivityLifecycleCallbacks(this)
        }
    })
}

/**
 * Below API 26, the wrapped drawable may be a different object, so callers must use the returned
 * value.
 */
fun Drawable.tintColor(color: Int): Drawable {
    return if (SDK_INT >= 26) {
        setTint(color)
        this
    } else {
        DrawableCompat.wrap(this).also {
            DrawableCompat.setTint(it, color)
        }
    }
}

/**
 * Bounds that are already set are left unchanged.
 */
fun Drawable.assertBounds() {
    if (bounds.isEmpty) {
        setBounds(0, 0, intrinsicWidth, intrinsicHeight)
    }
}

/**
 * Toast.makeText needs a Looper on the calling thread. On threads without one, the toast is
 * skipped and only a debug-build error is logged.
 */
fun showToast(text: String, duration: Int = Toast.LENGTH_SHORT) {
    if (Looper.myLooper() != null) {
        Toast.makeText(appContext, text, duration).show()
    } else {
        logError("Error", "调用toast($text)的线程没有Looper，已忽略该Toast")
    }
}

/** Runs block and returns its value, or null when it throws; the failure is not reported. */
fun <T> safeCallSilent(block: () -> T): T? = try {
    block()
} catch (e: Exception) {
    null
}

/**
 * By default the whole view is excluded. The lazy value is read inside doOnPreDraw, so width and
 * height are taken after layout, not at call time. This only applies on API 29 and above.
 */
fun View.blockSystemGesture(rects: List<Rect>? = null) {
    val excludeRects by lazy {
        rects ?: listOf(Rect(0, 0, width, height))
    }
    if (SDK_INT > Build.VERSION_CODES.P) {
        doOnPreDraw {
            systemGestureExclusionRects = excludeRects
        }
    }
}

/**
 * On API 21 and above, the translucent flag is cleared again. The layout flags let content draw
 * under the status bar, and the bar itself is painted transparent. Below 21, only the translucent
 * flag stays set.
 */
fun Activity.setTransparentStatusBar() {
    window?.apply {
        addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
        if (SDK_INT >= 21) {
            clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
            decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LAYOUT_STABLE or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
            addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
            statusBarColor = Color.TRANSPARENT
        }
    }
}

/**
 * The default is opaque white with a 4dp radius, converted to pixels.
 */
fun createRoundDrawable(color: Int = 0xFFFFFFFF.toInt(), dipRadius: Float = 4f): GradientDrawable {
    return GradientDrawable().apply {
        setColor(color)
        cornerRadius = dipToPx(dipRadius)
    }
}

/**
 * Every path resumes the continuation exactly once, with true only when something was deleted.
 */
suspend fun deleteContent(uri: Uri, activity: FragmentActivity): Boolean = suspendCancellableCoroutine { cont ->
    fun deleteThis() = appContext.contentResolver.delete(uri, null, null)
    // A null or zero row count is failure. For example, 1 deleted row gives true.
    val successCheck = { it: Int? -> (it ?: -1) > 0 }
    // On Android Q+ the user may grant access to the item, after which the delete is retried
    fun onSecurityViolation(sve: Exception) {
        // Only a RecoverableSecurityException on API 29 and above asks the user. Other failures,
        // including a failed file delete, resolve to false.
        if (SDK_INT >= Build.VERSION_CODES.Q && sve is RecoverableSecurityException) {
            sve.userAction.let {
                // The system prompt is shown through the assist fragment, and RESULT_OK retries
                // the delete once.
                activity.openIntentSenderForResult(it.actionIntent.intentSender) { resultCode, _ ->
                    if (resultCode == Activity.RESULT_OK) {
                        cont.resume(successCheck(try {
                            deleteThis()
                        } catch (e: Exception) {
                            isDebug()
                            null
                        }))
                    } else {
                        cont.resume(false)
                    }
                }
            }
        } else {
            cont.resume(false)
        }
    }
    try {
        // For file URIs the result is File.delete(). Other URIs count as success when the resolver
        // deleted at least one row.
        cont.resume(if (uri.isFileUri) {
            uri.toFile().delete()
        } else {
            successCheck(deleteThis())
        })
    } catch (sve: Exception) {
        onSecurityViolation(sve)
    }
}

/**
 * Walks the chain of ContextWrapper base contexts until it finds an Activity. A context that is
 * neither an Activity nor a wrapper gives null.
 */
fun View.findActivity(): Activity? {

        fun View.findActivityInContext(context: Context): Activity? {
            var myContext: Context? = context
            while (true) {
                when (myContext) {
                    is Activity -> {
                        return myContext
                    }
                    is ContextWrapper -> {
                        // A wrapper without a base context ends the search with null.
                        myContext = myContext.baseContext ?: return null
                    }
                    else -> return null
                }
            }
        }

        return findActivityInContext(context)
    }

fun getAppName(): String {
    return appContext.applicationInfo.loadLabel(appContext.packageManager).toString()
}

/**
 * Opens the system details page for this app's own package.
 */
fun getAppSettingsIntent() = Intent().apply {
    action = Settings.ACTION_APPLICATION_DETAILS_SETTINGS
    data = Uri.parse("package:" + appContext.packageName)
}

/**
 * On API 28 and above, longVersionCode is truncated to Int.
 */
fun getVersionCode(): Int {
    val info: PackageInfo = appContext.packageManager.getPackageInfo(appContext.packageName, PackageManager.GET_CONFIGURATIONS)
    return if (SDK_INT > Build.VERSION_CODES.O_MR1) {
        info.longVersionCode.toInt()
    } else {
        @Suppress("DEPRECATION")
        info.versionCode
    }
}

fun dipToPx(dipValue: Float): Float {
    return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dipValue, appContext.resources.displayMetrics)
}

/**
 * Rounds half away from zero. At density 1.5, 3 gives 4.5, then 5.0, then 5; -3 gives -4.5, then
 * -5.0, then -5.
 */
fun dipToPxRounded(dipValue: Int): Int {
    return dipToPx(dipValue.toFloat()).let {
        it + if (it > 0) {
            0.5f
        } else if (it < 0) {
            -0.5f
        } else {
            0f
        }
    }.toInt()
}

// dipToPx and dipToPxRounded under the names their Java callers use.
val Float.dp: Float get() = dipToPx(this)
val Int.dpInt: Int get() = dipToPxRounded(this)

fun View.findFragmentActivity(): FragmentActivity? = findActivity() as? FragmentActivity

/**
 * Both screen sizes come from the app's display metrics, in pixels.
 */
fun getScreenHeight(): Int {
    return appContext.resources.displayMetrics.heightPixels
}

fun getScreenWidth(): Int {
    return appContext.resources.displayMetrics.widthPixels
}

fun spToPx(spValue: Float): Float {
    return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, spValue, appContext.resources.displayMetrics)
}

/**
 * Looks up the platform dimension by name and returns 0 when it is not found.
 */
fun getStatusBarHeight(): Int {
    val res = appContext.resources
    val resWidth = res.getIdentifier("status_bar_height", "dimen", "android")
    return if (resWidth != 0) {
        res.getDimensionPixelSize(resWidth)
    } else 0
}

/**
 * Drops the alpha channel and keeps six hex digits. For example, 0xFF112233 and 0x00112233 both
 * give "#112233".
 */
fun colorToHex(color: Int): String {
    return "#" + "%06x".format(color and 0xFFFFFF)
}

/**
 * If the store app is missing, the web page opens instead. Otherwise the market URI is aimed at
 * the store app's activity. NEW_TASK is added because this context may not be an activity. When no
 * store activity resolves, nothing happens. from is appended unencoded.
 */
fun Context.goToGPDetail(packageName: String, from: String?) {
    if (!isPackageInstalled("com.android.vending")) {
        openUrl("https://play.google.com/store/apps/details?id=$packageName" + if (!TextUtils.isEmpty(from)) "&referrer=$from" else "")
    } else {
        try {
            val uri = Uri.parse("market://details?id=$packageName" + if (!TextUtils.isEmpty(from)) "&referrer=$from" else "")
            val intent = Intent(Intent.ACTION_VIEW, uri)
            val resolveInfos = packageManager.queryIntentActivities(intent, 0)
            for (resolveInfo in resolveInfos) {
                if (resolveInfo.activityInfo.packageName == "com.android.vending") {
                    val componentName = ComponentName("com.android.vending", resolveInfo.activityInfo.name)
                    intent.component = componentName
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    startActivity(intent)
                    return
                }
            }
        } catch (e: Exception) {
            isDebug()
        }
    }
}

fun Context.openGooglePlayWithReferrer(packageName: String, referrerName: String, referrerLabel: String) {
    // The referrer is pre-encoded, so names "a" and "b" give utm_source%3Da%26utm_campaign%3Db.
    goToGPDetail(packageName, "utm_source%3D$referrerName%26utm_campaign%3D$referrerLabel")
}

/**
 * Replaces all padding: the top becomes the status bar height and the other sides become 0.
 */
fun View.hackStatusBar() {
    setPadding(0, getStatusBarHeight(), 0, 0)
}

/**
 * True only while the activity is neither finishing nor destroyed.
 */
fun Activity.isActive(): Boolean {
    return !isFinishing && !isDestroyed
}
