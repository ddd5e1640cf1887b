/*
 * Extension properties that find the split video screen's views by id, searching the activity's
 * view tree again on each read. The declared type is the type findViewById is asked for, so each
 * id must belong to a view of that type in the layout the activity has set.
 */
package kotlinx.android.synthetic.main.activity_split_video

import android.app.Activity
import android.view.View
import android.widget.RadioGroup
import android.widget.SeekBar
import android.widget.TextView
import com.selletra.video.widget.AdContainer
import com.selletra.video.widget.SimpleVideoPlayer
import com.selletra.videoking.R

/**
 * The views of activity_split_video under the names the Kotlin Android Extensions plugin gave
 * them, each looked up by its id.
 */
val Activity.status_bar: View get() = findViewById(R.id.status_bar)
val Activity.splitVideoPlayer: SimpleVideoPlayer get() = findViewById(R.id.splitVideoPlayer)
val Activity.splitCloseButton: View get() = findViewById(R.id.splitCloseButton)
val Activity.tabGroup: RadioGroup get() = findViewById(R.id.tabGroup)
val Activity.split_seek_bar: SeekBar get() = findViewById(R.id.split_seek_bar)
val Activity.split_info_min: TextView get() = findViewById(R.id.split_info_min)
val Activity.split_info_max: TextView get() = findViewById(R.id.split_info_max)
val Activity.split_info_display: TextView get() = findViewById(R.id.split_info_display)
val Activity.ad_container: AdContainer get() = findViewById(R.id.ad_container)
