/*
 * Extension properties that find the media result screen's views by id on every read, with no
 * caching, so each read searches the activity's current view tree again. Other layouts' packages
 * declare the same names, such as toolbar and ad_container; the import decides which layout's ids
 * a call uses.
 */
package kotlinx.android.synthetic.main.activity_media_result

import android.app.Activity
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import com.selletra.video.widget.AdContainer
import com.selletra.video.widget.SimpleVideoPlayer
import com.selletra.videoking.R

/**
 * The views of activity_media_result under the names the Kotlin Android Extensions plugin gave
 * them, each looked up by its id.
 */
val Activity.status_bar: View get() = findViewById(R.id.status_bar)
val Activity.toolbar: Toolbar get() = findViewById(R.id.toolbar)
val Activity.video_player: SimpleVideoPlayer get() = findViewById(R.id.video_player)
val Activity.pic_player: ImageView get() = findViewById(R.id.pic_player)
val Activity.media_info: TextView get() = findViewById(R.id.media_info)
val Activity.share: TextView get() = findViewById(R.id.share)
val Activity.rename: TextView get() = findViewById(R.id.rename)
val Activity.delete: TextView get() = findViewById(R.id.delete)
val Activity.ad_container: AdContainer get() = findViewById(R.id.ad_container)
