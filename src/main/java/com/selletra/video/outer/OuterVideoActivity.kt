/*
 * Turns a video shared into the app into an editing session. An ACTION_SEND intent's stream Uri is
 * converted into a MediaEntity on the IO dispatcher, behind a delayed dialog. On success the main
 * screen and the cutter are started together, and this activity finishes. With no Uri, or a failed
 * conversion, it shows a failure toast, logs a failure event and finishes.
 */
package com.selletra.video.outer

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.selletra.video.analytics.logEventDefault
import com.selletra.video.cutter.CutterActivity
import com.selletra.video.extension.runDelayedDialogTask
import com.selletra.video.main.MainActivity
import com.selletra.video.picker.MediaEntity
import com.selletra.video.picker.MediaEntityKt.uriToMediaEntity
import com.library.util.logDebug
import com.library.util.runGuarded
import com.library.util.setTransparentStatusBar
import com.library.util.showOperationFailureToast
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class OuterVideoActivity : AppCompatActivity() {

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    setTransparentStatusBar()
    getSharedUri(intent)?.let { originUri ->
      logDebug("SharedVideo", "originUri:${originUri}")
      runGuarded(true) {
        runDelayedDialogTask {
          val mediaEntity = withContext(Dispatchers.IO) { uriToMediaEntity(originUri) }
          logDebug("SharedVideo", "mediaEntity:${mediaEntity}")
          // A null entity means the Uri could not be turned into media, so it is handled the same
          // way as a missing Uri.
          if (mediaEntity != null) openCutter(mediaEntity) else fail()
        }

      }
    } ?: fail()
  }


  override fun onBackPressed() {
    // Back presses are ignored on this screen.
  }

  /**
   * Any action other than ACTION_SEND gives null, so onCreate takes the failure path.
   */
  private fun getSharedUri(intent: Intent): Uri? {
    return if (intent.action == Intent.ACTION_SEND) {
      intent.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)
    } else null
  }

  private fun openCutter(media: MediaEntity) {
    val clipIntent = Intent(this, CutterActivity::class.java).apply {
      putExtra("key_selected", media)
    }
    val main = MainActivity.launcher.createIntent(this)
    // The main screen comes first in the array, so the cutter opens on top of it and going back
    // from the cutter lands on the main screen.
    startActivities(arrayOf(main, clipIntent))
    logEventDefault("Receive_Share_Success")
    finish()
  }

  private fun fail() {
    showOperationFailureToast()
    logEventDefault("Receive_Share_Failure")
    finish()
  }
}
