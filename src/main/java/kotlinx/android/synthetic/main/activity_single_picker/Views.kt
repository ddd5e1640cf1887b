package kotlinx.android.synthetic.main.activity_single_picker

import android.app.Activity
import android.view.View
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.RecyclerView
import com.selletra.video.picker.PickerDirView
import com.selletra.video.widget.AdContainer
import com.selletra.videoking.R

/**
 * The views of activity_single_picker under the names the Kotlin Android Extensions plugin gave
 * them, each looked up by its id.
 */
val Activity.toolbar: Toolbar get() = findViewById(R.id.toolbar)
/**
 * This is typed as a plain View, so only View methods can be called without a cast.
 */
val Activity.openButton: View get() = findViewById(R.id.openButton)
val Activity.pickerDirView: PickerDirView get() = findViewById(R.id.pickerDirView)
/**
 * Each access looks the view up again, so read it once where it is used repeatedly.
 */
val Activity.recycler_view: RecyclerView get() = findViewById(R.id.recycler_view)
val Activity.ad_container: AdContainer get() = findViewById(R.id.ad_container)
