/*
 * Splash screen that waits for the user to accept the agreement dialog, then either shows an
 * app-open ad or goes straight to the main screen. onCreate suspends in a UI coroutine on
 * ProtocolDialog.Checker.awaitAccepted. That call resumes at once when acceptance was stored
 * earlier, and otherwise shows the dialog and resumes on Cancel or OK. After acceptance, the ad is
 * shown only when a settings counter is above zero. launchMain is reached from the ad callbacks,
 * or from onResume after an ad click, and it finishes this activity.
 */
package com.selletra.video.main

import android.content.Intent
import android.graphics.Color
import android.graphics.Paint
import android.os.Bundle
import android.view.View
import android.widget.CheckBox
import android.widget.FrameLayout
import android.widget.TextView
import com.selletra.video.MyApp
import com.selletra.video.ViewIds
import com.selletra.video.base.BaseActivity
import com.selletra.video.convert.ConvertActivity
import com.selletra.video.convert.ConvertService
import com.selletra.video.extension.AdConfig
import com.selletra.video.extension.AgreementTracker
import com.selletra.video.extension.createColorStateList
import com.selletra.video.settings.ProtocolActivity
import com.selletra.videoking.R
import com.library.util.afterStopped
import com.library.util.ResourceUtilKt.getColor
import com.library.util.isActive
import com.library.util.uiJob
import ad.request.RemoteAdConfig
import ads.loader.AdEventListener
import androidx.appcompat.app.AlertDialog
import com.library.common.base.AppHolder.exceptional
import kotlin.coroutines.Continuation
import kotlin.coroutines.resume
import kotlinx.coroutines.suspendCancellableCoroutine

class SplashActivity : BaseActivity() {
    /**
     * Set once the user has clicked the ad and this screen has stopped, so that coming back here
     * in onResume moves on to the main screen instead of staying on the splash.
     */
    private var shouldLaunch = false
    private val contentLayout by lazy { FrameLayout(this) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(contentLayout)
        uiJob {
            val accepted = ProtocolDialog.Checker.awaitAccepted(this@SplashActivity)
            if (accepted) {
                val settings = MyApp.settings
                // On the first accepted run, enterAppTimes is 0, so the main screen opens
                // directly. Later runs show the ad. The increment comes after this check, so the
                // first run still reads 0.
                if (settings.enterAppTimes > 0) {
                    showSplashAd()
                } else {
                    launchMain()
                }
                settings.enterAppTimes++
            } else {
                // If the dialog was declined or could not be shown, the splash just closes without
                // starting anything.
                finish()
            }

        }


    }


    override fun onResume() {
        super.onResume()
        if (shouldLaunch)
            launchMain()
    }

    private fun showSplashAd() {
        // The ad renders into contentLayout, which is the activity's root view. When the ad
        // becomes invisible or is closed, the flow moves on to the main screen.
        RemoteAdConfig.showAds(
            jsonConfig = AdConfig.instance.adAppOpen,
            container = contentLayout,
            visibilityListener = {
                if (!it)
                //广告消失立马启动 主页面
                    launchMain()
            },
            adEventListener = object : AdEventListener {
                override fun onClose(key: String) {
                    //启动 主页面
                    launchMain()
                }

                override fun onClick(key: String) {
                    afterStopped {
                        shouldLaunch = true
                    }
                }
            }
        )
    }

    private fun launchMain() {
        // While a conversion is running, the convert screen's pending intent is sent instead of
        // opening MainActivity. In both cases the splash then finishes.
        if (ConvertService.isRunning) {
            ConvertActivity.Companion.createPendingIntent().send()
        } else {
            val intent = Intent(this, MainActivity::class.java)
            exceptional {
                startActivity(intent)
            }
        }
        finish()
    }

    /**
     * Holds the continuation created by awaitAccepted. Only the Cancel and OK clicks resume it.
     * The two link views open agreement pages and leave the wait suspended.
     */
    private class ProtocolDialog(
        private val host: BaseActivity,
        private val continuation: Continuation<Boolean>
    ) : AlertDialog(host) {
        private val clickListener = View.OnClickListener {
            when (it.id) {
                R.id.cancel -> {
                    dismiss()
                    continuation.resume(false)
                }
                R.id.ok -> {
                    // Acceptance is stored before resuming, so later launches pass awaitAccepted
                    // without showing the dialog.
                    MyApp.settings.isProtocolAgree = true
                    dismiss()
                    continuation.resume(true)
                    AgreementTracker.onAgreed()
                }
                R.id.user_content -> ProtocolActivity.launcher.openUserAgreement(host)
                R.id.privacy_content -> ProtocolActivity.launcher.openPrivacy(host)
            }
        }

        companion object Checker {
            /**
             * Resolves to true right away if acceptance was stored earlier. Otherwise it shows the
             * dialog, or resolves to false when isActive reports the activity inactive.
             */
            suspend fun awaitAccepted(activity: BaseActivity): Boolean = suspendCancellableCoroutine {
                if (MyApp.settings.isProtocolAgree) {
                    it.resume(true)
                } else {
                    if (activity.isActive()) {
                        ProtocolDialog(activity, it).show()
                    } else {
                        it.resume(false)
                    }
                }
            }
        }


        private fun underlineLink(tv: TextView) {
            tv.paint.flags = Paint.UNDERLINE_TEXT_FLAG
            tv.paint.isAntiAlias = true
        }

        override fun onCreate(savedInstanceState: Bundle?) {
            super.onCreate(savedInstanceState)
            setContentView(R.layout.dialog_protocol)
            // Not cancelable, so neither back nor an outside tap can close the dialog without
            // resuming the continuation. Only the buttons end the wait.
            setCancelable(false)
            findViewById<TextView>(ViewIds.USER_CONTENT)!!.let {
                it.setOnClickListener(clickListener)
                underlineLink(it)
            }
            findViewById<TextView>(ViewIds.PRIVACY_CONTENT)!!.let {
                it.setOnClickListener(clickListener)
                underlineLink(it)
            }

            findViewById<TextView>(ViewIds.CANCEL)!!.setOnClickListener(clickListener)
            findViewById<TextView>(ViewIds.OK)!!.run {
                setOnClickListener(clickListener)
                // Colors pair with states by position: accent for the enabled state, light gray
                // for the other entry.
                setTextColor(
                    createColorStateList(
                        intArrayOf(
                            getColor(R.color.colorAccent),
                            Color.LTGRAY
                        ), intArrayOf(
                            android.R.attr.state_enabled,
                            0
                        )
                    )
                )
            }
            // OK is enabled only while the checkbox is ticked. The call after the listener applies
            // this rule before the user touches anything.
            findViewById<CheckBox>(ViewIds.CHECKBOX)!!.setOnCheckedChangeListener { _, _ ->
                updateOkButton()
            }
            updateOkButton()


        }

        private fun updateOkButton() {
            findViewById<TextView>(ViewIds.OK)!!.isEnabled = findViewById<CheckBox>(ViewIds.CHECKBOX)!!.isChecked
        }
    }


}
