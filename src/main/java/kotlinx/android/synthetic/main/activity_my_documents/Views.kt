package kotlinx.android.synthetic.main.activity_my_documents

import android.app.Activity
import android.widget.RadioGroup
import androidx.appcompat.widget.Toolbar
import androidx.viewpager.widget.ViewPager
import com.selletra.video.widget.AdContainer
import com.selletra.videoking.R

/**
 * The views of activity_my_documents under the names the Kotlin Android Extensions plugin gave
 * them, each looked up by its id.
 */
val Activity.toolbar: Toolbar get() = findViewById(R.id.toolbar)
/**
 * Each access is a fresh lookup, and it fails when the current layout has no view with this id.
 */
val Activity.radio_group: RadioGroup get() = findViewById(R.id.radio_group)
val Activity.view_pager: ViewPager get() = findViewById(R.id.view_pager)
val Activity.ad_container: AdContainer get() = findViewById(R.id.ad_container)
