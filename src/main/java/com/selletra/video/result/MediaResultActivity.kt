/*
 * Shows one saved media item (a GIF, a JPEG, or otherwise a video) and offers share, rename and
 * delete actions, each behind a possible interstitial ad. onCreate reads the entity from saved
 * state or the launching intent and finishes at once if none is found. It then picks the preview
 * through setupPlayer and wires the action buttons to one shared click listener. A button click
 * stops video playback, waits in showInterstitial for any ad to close, and then dispatches through
 * onMenuItemSelected. media and fromDocuments are set only by parseIntentExtras and are written
 * back under the same keys in onSaveInstanceState, so launch, new intents and restore all read
 * them the same way.
 */
package com.selletra.video.result

import android.app.PendingIntent
import android.content.DialogInterface
import android.content.Intent
import android.graphics.BitmapFactory
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity

import com.selletra.video.ads.BannerAdController
import com.selletra.video.ads.ListBannerAdController
import com.selletra.video.ads.ReadyAdController
import com.selletra.video.base.BaseActivity
import com.selletra.video.extension.createProgressDialog
import com.selletra.video.extension.formatInt
import com.selletra.video.main.MainActivity
import com.selletra.video.main.MainDialogManager
import com.selletra.video.picker.MediaEntity
import com.selletra.video.picker.MediaEntityKt.queryInMediaStore
import com.selletra.video.snapshot.PicBrowseActivity
import com.selletra.video.widget.BackToolbar
import com.selletra.videoking.R
import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.gif.GifDrawable
import com.bumptech.glide.request.target.ImageViewTarget
import com.bumptech.glide.request.transition.Transition
import com.library.util.deleteContent
import com.library.util.getStatusBarHeight
import com.library.util.logBundle
import com.library.util.logDebug
import com.library.util.setDrawables
import com.library.util.showOperationFailureToast
import com.library.util.showSuccessToast
import com.library.util.startActivityForResult
import com.library.util.uiJob
import ads.loader.AdEventListener
import ad.request.RemoteAdConfig
import com.library.common.base.AppHolder

import kotlinx.android.synthetic.main.activity_media_result.*

import kotlin.coroutines.resume

import java.util.concurrent.atomic.AtomicInteger

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext

class MediaResultActivity : BaseActivity() {

    companion object {

        /**
         * Each getActivities call takes the next code, starting at 222. Pending intents for
         * different items therefore stay separate instead of one replacing another's extras under
         * FLAG_UPDATE_CURRENT.
         */
        private val requestCounter = AtomicInteger(222)

        fun createPendingIntent(entity: MediaEntity): PendingIntent {
            val context = AppHolder.app
            val resultIntent = Intent(context, MediaResultActivity::class.java).apply {
                putExtra(
                    "key_extra_data", Bundle().apply {
                        putParcelable("key_media", entity)
                    }
                )
                // 标识来源是不是 MediaDocumentsActivity、用于隐藏 Toolbar 的横幅
                putExtra("key_from_documents", false)
            }
            val mainIntent = MainActivity.launcher.createIntent(context)
            // The last intent in the array is the visible one, so MainActivity sits beneath the
            // result screen and back leads there.
            return PendingIntent.getActivities(
                context, requestCounter.getAndIncrement(),
                arrayOf(mainIntent, resultIntent), PendingIntent.FLAG_UPDATE_CURRENT
            )
        }

        /**
         * onResult gets the result code this screen sets; onDeleteOrRename sets RESULT_OK after a
         * successful rename or delete.
         */
        fun start(
            host: FragmentActivity,
            media: MediaEntity,
            fromDocument: Boolean,
            onResult: ((Int) -> Unit)? = null
        ) {
            val intent = Intent(host, MediaResultActivity::class.java).apply {
                putExtra(
                    "key_extra_data", Bundle().apply {
                        putParcelable("key_media", media)
                    }
                )
                // 标识来源是不是 MediaDocumentsActivity、用于隐藏 Toolbar 的横幅
                putExtra("key_from_documents", fromDocument)
            }

            host.startActivityForResult(intent) { resultCode, _ ->
                onResult?.invoke(resultCode)
            }
        }
    }

    // 需要传入的媒体文件
    private lateinit var media: MediaEntity

    // 标识来源是不是 MediaDocumentsActivity、从那里进入的不显示横幅广告
    private var fromDocuments = false


    /**
     * GIF is checked before JPEG, and any other type is treated as video; metadata is loaded
     * before the entity is bound to the player.
     */
    private fun setupPlayer() {
        if (media.isGif) {
            // gif
            showGifPreview()
        } else if (media.isJpeg) {
            showImagePreview()
        } else {
            // A new intent may bring a video after a picture was shown.
            pic_player.visibility = View.GONE
            video_player.visibility = View.VISIBLE
            media.loadMetadata()
            video_player.bindMedia(media)
        }
    }

    /**
     * Shared by the three action buttons and pic_player. Taps on pic_player never show an ad: a
     * GIF toggles its animation and a JPEG opens the full browser. Every other id goes through the
     * interstitial first.
     */
    private val clickListener: (View?) -> Unit = {
        // 暂停播放
        if (!media.isGif && !media.isJpeg) video_player.stopPlayback(false)
        val id = it?.id
        when (id) {
            R.id.pic_player -> {
                if (media.isGif) toggleGifAnimation(pic_player)
                if (media.isJpeg) PicBrowseActivity.start(this@MediaResultActivity, media.path)
            }
            else -> showInterstitial {
                onMenuItemSelected(id)
            }
        }
    }

    private fun setupActionButton(view: TextView, iconRes: Int) {
        view.setOnClickListener(clickListener)
        // A missing icon throws in debug builds; in release the button keeps its text and simply
        // gets no top drawable.
        val drawable: Drawable? = try {
            ContextCompat.getDrawable(this, iconRes)
        } catch (e: Exception) {
            if (AppHolder.isDebug()) throw e
            null
        }
        if (drawable != null) {
            view.setDrawables(top = drawable)
        }
    }

    private fun showGifPreview() {
        pic_player.visibility = View.VISIBLE
        pic_player.setOnClickListener(clickListener)
        Glide.with(this)
            .asGif() // 强制成动态图片
            .load(media.path)
            .into(object : ImageViewTarget<GifDrawable>(pic_player) {
                // The drawable is set here by hand and started from its first frame, so the GIF
                // plays from the start each time it loads.
                override fun onResourceReady(
                    resource: GifDrawable,
                    transition: Transition<in GifDrawable>?
                ) {
                    resource.startFromFirstFrame()
                    pic_player.setImageDrawable(resource)
                }

                override fun setResource(resource: GifDrawable?) {

                }

            })
        // INVISIBLE rather than GONE keeps the video view's space in the layout.
        video_player.visibility = View.INVISIBLE
        loadImageResolution(media)
    }

    private fun showImagePreview() {
        pic_player.visibility = View.VISIBLE
        pic_player.setOnClickListener(clickListener)
        Glide.with(this).load(media.path).into(pic_player)
        video_player.visibility = View.INVISIBLE
        loadImageResolution(media)
    }

    /**
     * show() both builds and displays the dialog; OK runs performDelete and cancel only closes it.
     */
    private fun buildDeleteDialog(): AlertDialog {
        return AlertDialog.Builder(this).setTitle(android.R.string.dialog_alert_title)
            .setMessage(R.string.delete_confirm)
            .setPositiveButton(android.R.string.ok, ::performDelete)
            .setNegativeButton(android.R.string.cancel, null)
            .show()
    }

    private fun performRename(newName: String) {
        uiJob {
            // The rename runs on the IO dispatcher; the UI reacts back in uiJob depending on the
            // returned flag.
            val success = withContext(Dispatchers.IO) { media.renameTo(newName) }
            if (success) {
                onDeleteOrRename()
            } else {
                showOperationFailureToast()
            }
        }
    }

    private fun showRenameDialog() {
        FileNameDialog(this, this@MediaResultActivity.media, duration = 0L) { newName, _, _ ->
            performRename(newName)
        }.showDialog(false)
    }

    /**
     * The parameters match DialogInterface.OnClickListener so ::performDelete fits
     * setPositiveButton.
     */
    private fun performDelete(dialog: DialogInterface, which: Int): Job {
        // The MediaStore uri is looked up before the job starts; null means the item was not found
        // and counts as a failed delete.
        val uri = queryInMediaStore(media)
        return uiJob {
            if (uri == null) {
                showOperationFailureToast()
                return@uiJob
            }
            // The delete resumes with true only when the file or row was removed; false counts as
            // failure.
            val deleted = deleteContent(uri, this@MediaResultActivity)
            if (deleted) {
                onDeleteOrRename()
            } else {
                showOperationFailureToast()
            }
        }
    }

    private suspend fun onDeleteOrRename() {
        showSuccessToast()
        // The 500 ms pause lets the success toast show before the screen closes and returns
        // RESULT_OK.
        delay(500)
        setResult(RESULT_OK)
        finish()
    }

    private fun showInterstitial(action: (() -> Unit)? = null) = uiJob {
        // Screens opened from documents use the ReadyAdController unit; all others use the
        // BannerAdController unit.
        val adKey = if (fromDocuments) {
            ReadyAdController.adUnitId
        }else{
            BannerAdController.adUnitId
        }
        // With no active ad for the key, the action runs at once. Otherwise a progress dialog
        // shows for 1600 ms and the coroutine suspends until the ad's onClose resumes it.
        if (RemoteAdConfig.hasActiveAd(adKey)) {
            // 显示加载进度条
            val progress = createProgressDialog(getString(R.string.load_ads))
            progress.show()
            delay(1600)
            progress.dismiss()
            suspendCancellableCoroutine<Unit> { co ->
                RemoteAdConfig.showAdsFromConfig(
                    adKey, toolbar, listener = object : AdEventListener {
                        override fun onClose(key: String) = co.resume(Unit)
                    })
            }
        }
        // Runs only after the ad has closed, or directly when no ad was shown; completion calls
        // pass no action.
        action?.invoke()
    }

    /**
     * A null or unknown id does nothing.
     */
    private fun onMenuItemSelected(task: Int?) {
        when (task) {
            R.id.share -> media.shareMedia()
            R.id.rename -> showRenameDialog()
            R.id.delete -> buildDeleteDialog()
        }
    }

    /**
     * Returns null when pic_player does not hold a GifDrawable, for example while Glide is still
     * loading; nothing is toggled then.
     */
    private fun toggleGifAnimation(view: ImageView): GifDrawable? {
        val drawable = view.drawable as? GifDrawable
        if (drawable != null) {
            if (drawable.isRunning) drawable.stop() else drawable.start()
        }
        return drawable
    }

    private fun loadImageResolution(media: MediaEntity) = uiJob {
        // inJustDecodeBounds reads only the header on the IO dispatcher. A file that cannot be
        // decoded leaves outWidth and outHeight at -1, so the check below skips it.
        val (w, h) = withContext(Dispatchers.IO) {
            val options = BitmapFactory.Options().apply {
                inJustDecodeBounds = true // 设置为true, 解码器在解码时不会返回像素
            }
            BitmapFactory.decodeFile(media.path, options)
            options.outWidth to options.outHeight
        }
        logDebug("SimpleVideoPlayer", "image w=$w h=$h")
        // For example, a 1920 by 1080 image sets the label to both sizes through formatInt, joined
        // by "*", followed by " | " and the formatted file size.
        if (w > 0 && h > 0) {
            media_info.text =
                "${formatInt(w)}*${formatInt(h)} | ${media.formattedSize}"
        }
    }

    // 处理外部的数据传递
    private fun parseIntentExtras(intent: Intent, savedInstanceState: Bundle?): Boolean {
        intent.extras?.let {
            it.logBundle()
        }

        // 优先用重建的 bundle、再用 intent
        val mediaEntity = savedInstanceState?.getBundle("key_extra_data")
            ?.getParcelable<MediaEntity>("key_media")
            ?: intent.getBundleExtra("key_extra_data")?.getParcelable<MediaEntity>("key_media")
        // true tells the caller there is nothing to show.
        if (mediaEntity == null) return true
        media = mediaEntity
        // The flag comes from the same source as the media, so a restored screen keeps its launch
        // origin.
        fromDocuments = if (savedInstanceState != null) {
            savedInstanceState.getBoolean("key_from_documents", false)
        } else {
            intent.getBooleanExtra("key_from_documents", false)
        }
        return false
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (parseIntentExtras(intent, savedInstanceState)) {
            finish()
            return
        }

        setContentView(R.layout.activity_media_result)

        // Sizes the spacer view to the system status bar height.
        status_bar.layoutParams.height = getStatusBarHeight()

        // The toolbar banner is loaded only when the screen was not opened from documents.
        if (!fromDocuments){
            // 加载广告
            (toolbar as BackToolbar).run { BannerAdController.loadBanner(this) }
        }

        setupPlayer()

        setupActionButton(share, R.drawable.icon_result_share)

        setupActionButton(delete, R.drawable.icon_result_delete)

        setupActionButton(rename, R.drawable.icon_result_rename)

        // This list banner is shown in both cases, unlike the toolbar banner above.
        ListBannerAdController.showBanner(ad_container)

        // show interstitial when video play completed
        video_player.onPlayCompletion = { // 视频播放完成后显示插屏广告
            this@MediaResultActivity.showInterstitial()
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // 返回 true 表示没有可用的媒体
        val invalid: Boolean? = try {
            parseIntentExtras(intent, null)
        } catch (e: Exception) {
            if (AppHolder.isDebug()) throw e
            null
        }
        if (invalid == false) {
            setupPlayer()
        }
    }

    /**
     * 用于配置变化后重建、或系统回收后恢复
     */
    override fun onSaveInstanceState(outState: Bundle) {
        // These keys mirror the ones parseIntentExtras checks first in savedInstanceState.
        val bundle = Bundle().apply {
            putParcelable("key_media", media)
        }
        outState.putBundle("key_extra_data", bundle)
        outState.putBoolean("key_from_documents", fromDocuments)
        super.onSaveInstanceState(outState)
    }

    override fun finish() {
        // This also runs on the early finish from onCreate, where fromDocuments is still false.
        if (!fromDocuments) MainDialogManager.onResultClosed()
        super.finish()
    }

}
