/*
 * Lets the user pick one video, either from the device's videos grouped by folder or from the
 * system document picker, and then opens the screen whose class name was passed in, carrying the
 * picked item. launch packs the target class name and a minimum duration into extras, and onCreate
 * reads them back, preferring saved state. Videos load on a background coroutine; tapping a folder
 * calls showDetails, which fills a four-column grid, slides it up and enables search, while
 * hideList or the back action slides it away. Both a grid tap and a document pick end in
 * openTarget, and detailsVisible and shownList carry the state these methods share.
 */
package com.selletra.video.picker

import android.app.Activity
import android.content.ComponentName
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.text.TextUtils
import android.transition.TransitionManager
import android.view.Gravity
import android.view.MenuItem
import android.view.View
import android.view.animation.DecelerateInterpolator
import android.widget.PopupWindow
import android.widget.TextView
import androidx.core.app.ActivityOptionsCompat
import androidx.core.content.ContextCompat
import androidx.core.view.doOnLayout
import androidx.core.view.doOnNextLayout
import androidx.core.widget.PopupWindowCompat
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.SimpleItemAnimator
import com.selletra.audioeditor.widget.SpaceItemDecoration
import com.selletra.video.ads.CheckedAdController
import com.selletra.video.base.BaseActivity
import com.selletra.video.extension.*
import com.selletra.video.widget.MediaOptions
import com.selletra.videoking.R
import com.library.util.*
import com.library.util.ColorUtilsKt.withAlpha
import com.library.util.OneTimeKt.runOnce
import com.library.util.ResourceUtilKt.getColor
import com.library.util.ResourceUtilKt.getString2
import com.selletra.video.picker.MediaEntityKt.uriToMediaEntity
import com.library.common.base.AppHolder
import kotlinx.android.synthetic.main.activity_single_picker.*
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async
import java.io.File

/**
 * 选取媒体的界面，用法 [launch]
 *
 */
@Suppress("UNUSED_VARIABLE", "RedundantSuspendModifier", "NAME_SHADOWING")
class SinglePickerActivity : BaseActivity() {
    /**
     * Fully qualified name of the destination activity, assigned in onCreate before any other
     * member reads it.
     */
    private lateinit var targetClass: String
    /**
     * Stays null until the loader's result is awaited inside the delayed dialog task.
     */
    private var items: ArrayList<MediaEntity>? = null
    /**
     * Minimum video duration, compared against MediaEntity.duration in the grid's click listener;
     * 0 admits every video.
     */
    private var duration = 0L
    /**
     * Created on the first showDetails call only, shown there and hidden by hideList.
     */
    private var searchItem: MenuItem? = null
    /**
     * True while a folder's grid is on screen; the back action reads it to decide between hiding
     * the grid and finishing.
     */
    private var detailsVisible = false
    private var shownList: List<MediaEntity> = emptyList()

    /**
     * The initializer runs when the activity object is constructed, before onCreate, so loading
     * overlaps inflating the layout; the await in onCreate suspends until the list is ready.
     */
    private val itemsDeferred = GlobalScope.async {
        VideoLoader.INSTANCE.loadVideos()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // After recreation the saved bundle wins over the launching intent, so both keys must be
        // written in onSaveInstanceState.
        targetClass = savedInstanceState?.getString(KEY_TARGET) ?: intent.getStringExtra(KEY_TARGET)!!
        duration = savedInstanceState?.getLong(KEY_DURATION) ?: intent.getLongExtra(KEY_DURATION, 0L)

        require(!TextUtils.isEmpty(targetClass)) { "缺少targetClass参数，必须用[SinglePickerActivity#opened()方法进入该界面]" }
        setContentView(R.layout.activity_single_picker)
        toolbar.setTitle(R.string.video_picker)
        toolbar.adjustEditWindow()

        // 手动选择视频
        openButton.apply {
            background = createRoundDrawable(
                Color.WHITE,
                dipRadius = 4f
            )
            setOnClickListener { openDocumentPicker() }
        }

        // Each folder becomes one Triple of folder name, formatted total size and its videos; for
        // example, files of 1 MB and 2 MB under a folder named Camera give one entry for Camera
        // with the formatted size of 3 MB.
        runDelayedDialogTask(true) {
            items = itemsDeferred.await()
            // Videos are grouped by the name of their parent folder, so two folders with the same
            // name in different locations merge into one group. A file with no parent directory
            // throws here.
            items?.groupBy { File(it.path).parentFile!!.name }
                ?.mapTo(ArrayList()) { Triple(it.key, it.value.sumOf { it.size }.formatFileSize(), it.value) }?.let {
                    pickerDirView.setData(this@SinglePickerActivity, it, ::showDetails)
                }
        }

        // Before the first layout the grid's height is 0, so this waits for layout and then moves
        // the grid down by its measured height, off screen and without animation.
        recycler_view.doOnNextLayout { hideList(false) }
        CheckedAdController.showIfReady(ad_container)
        // The first back press only closes an open folder grid; a back press with no grid showing
        // finishes the activity.
        addBackAction { if (detailsVisible) hideList() else finish() }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        outState.putString(KEY_TARGET, targetClass)
        outState.putLong(KEY_DURATION, duration)
        super.onSaveInstanceState(outState)
    }

    private fun openDocumentPicker() {
        Intent(Intent.ACTION_OPEN_DOCUMENT).apply {
            type = "video/*"
            addFlags(
                Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION or
                        Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION
            )
            addCategory(Intent.CATEGORY_OPENABLE)
        }.let {
            startActivityForResult(it) { resultCode, data ->
                val item = data?.data?.let {
                    // Only the read and write bits are kept, because takePersistableUriPermission
                    // accepts only those modes, not the persistable flag requested above.
                    val flag = data.flags and (Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION)

                    grantUriPermission(packageName, it, flag)
                    // Persisting the grant lets the destination screen reopen the URI later, not
                    // only while this result is being handled.
                    contentResolver.takePersistableUriPermission(it, flag)
                    uriToMediaEntity(it)
                }
                // A cancelled pick returns no data, so item is null and the failure toast is
                // shown.
                if (resultCode == Activity.RESULT_OK && item != null) {
                    openTarget(item, null)
                } else {
                    showOperationFailureToast()
                }
            }
        }
    }

    /**
     * Called only when the adapter is first created, so the spacing decoration and layout manager
     * are added once.
     */
    private fun setupRecycler(recyclerView: RecyclerView) {
        recyclerView.setHasFixedSize(true)
        val animator = recyclerView.itemAnimator
        if (animator is SimpleItemAnimator) {
            animator.supportsChangeAnimations = false
        }
        recyclerView.addItemDecoration(SpaceItemDecoration(0, dipToPxRounded(4), 0, 0))
        recyclerView.layoutManager = GridLayoutManager(this, 4)
    }

    /**
     * Slides the grid down by its own height; when animated, the subtitle is cleared after the
     * slide ends with a toolbar transition, otherwise at once.
     */
    private fun hideList(animated: Boolean = true) {
        val height = recycler_view.height.toFloat()
        if (animated) {
            recycler_view.animate()
                .translationY(height)
                .withEndAction {
                    TransitionManager.beginDelayedTransition(toolbar)
                    toolbar.subtitle = ""
                }
                .start()
        } else {
            recycler_view.translationY = height
            toolbar.subtitle = ""
        }
        searchItem?.isVisible = false
        detailsVisible = false
    }

    /**
     * With a non-null view a shared-element transition is keyed on that view's transitionName;
     * both callers here pass null and use a plain start.
     */
    private fun openTarget(item: MediaEntity, view: View?) {
        logDebug("SinglePickerActivity", "openTarget media:${item.path}")
        Intent().apply {
            // targetClass is a class name string, which is why launch passes canonicalName; the
            // extra carries the picked item to that screen rather than returning a result to the
            // caller.
            component = ComponentName(this@SinglePickerActivity, targetClass)
            putExtra(KEY_SELECTED, item)
            if (view != null) {
                val options = ActivityOptionsCompat.makeSceneTransitionAnimation(
                    this@SinglePickerActivity, view, view.transitionName
                )
                ContextCompat.startActivity(this@SinglePickerActivity, this, options.toBundle())
            } else {
                startActivity(this)
            }
        }
    }

    companion object {

        /** The same object, under the name the callers reach it by. */
        @JvmField
        val launcher = this

        @JvmOverloads
        fun launch(host: FragmentActivity, targetClass: Class<*>, duration: Long = 0L) {
            // The picker activity is started only from inside the block given to
            // runWithPermission.
            host.runWithPermission {
                val args = Bundle().apply {
                    putString(KEY_TARGET, targetClass.canonicalName)
                    putLong(KEY_DURATION, duration)
                }
                val intent = Intent(host, SinglePickerActivity::class.java).apply { putExtras(args) }
                host.safeStartActivity(intent, true)

            }

        }


        /**
         * 从SinglePickerActivity的结果Intent中得到已选媒体[MediaEntity]
         */
        fun getPickedItem(intent: Intent): MediaEntity? {
            // Reads the same extra key that openTarget writes on the intent it sends to the
            // destination screen.
            return intent.getParcelableExtra(KEY_SELECTED)
        }

        // 只提示一次: 在anchor下方弹出"预览视频"提示条
        fun showPreviewHint(anchor: View) {
            // Shows a popup the full screen width and 36 dp high under the anchor, after the
            // anchor has been laid out; the block's final true is handed back to runOnce.
            runOnce("hintPreviewVideo") {
                anchor.doOnLayout {
                    val height = dipToPxRounded(36)
                    TextView(anchor.context).apply {
                        text = getString2(R.string.preview_video)
                        setTextColor(getColor(R.color.colorPrimaryDark))
                        setBackgroundColor(withAlpha(getColor(R.color.colorAccent), 220))
                        textSize = 14f
                        gravity = Gravity.CENTER
                        // The text starts one popup height above its place, hidden above the
                        // popup's top edge, then slides down over 400 ms once it is laid out.
                        translationY = -height.toFloat()
                        doOnLayout {
                            animate()
                                .translationY(0f)
                                .setInterpolator(DecelerateInterpolator())
                                .setDuration(400)
                                .start()
                        }
                    }
                        .let {
                            PopupWindow(
                                it,
                                getScreenWidth(),
                                height
                            )
                        }
                        .apply {
                            isOutsideTouchable = true
                            animationStyle = android.R.style.Animation
                        }
                        .let {
                            // A failure to show the popup is swallowed in release builds and
                            // rethrown in debug builds.
                            try {
                                PopupWindowCompat.showAsDropDown(it, anchor, 0, 0, Gravity.BOTTOM)
                            } catch (e: Exception) {
                                if (AppHolder.isDebug()) throw e
                            }
                        }
                }
                true
            }
        }

    }


    private fun showDetails(data: Pair<String, List<MediaEntity>>) {
        val list = data.second
        // The adapter is built on the first call and reused after; its listeners read duration and
        // shownList when tapped, so they follow the folder now shown.
        val adapter = (recycler_view.adapter as? PickerItemAdapter) ?: PickerItemAdapter().apply {
            configEmptyView(this@SinglePickerActivity)
            setOnItemClickListener { adapter, view, position ->
                val item = adapter?.getItem(position) as? MediaEntity ?: return@setOnItemClickListener
                // Videos shorter than the minimum duration from launch are refused; with the
                // default of 0, every video passes.
                if (item.duration < duration) {
                    showToast(getString(R.string.video_too_short))
                    return@setOnItemClickListener
                }
                openTarget(item, null)
            }
            // A long press opens the media options for the item and reports the event consumed
            // only when an item exists at that position.
            setOnItemLongClickListener { adapter, view, position ->
                val item = adapter?.getItem(position) as? MediaEntity
                if (item != null) {
                    MediaOptions.show(this@SinglePickerActivity, item)
                    return@setOnItemLongClickListener true
                }
                return@setOnItemLongClickListener false
            }
            setupRecycler(recycler_view)
            recycler_view.adapter = this
        }

        // The search menu item is set up once; its filter reads the list of the folder now shown.
        shownList = list
        if (searchItem == null) {
            searchItem = toolbar.setupSearch { newText ->
                adapter.setNewData(
                    shownList.filter {
                        it.simpleName.contains(newText, true)
                    }
                )
            }
        }
        searchItem?.isVisible = true

        // Puts the whole folder list in the grid, replacing any filtered list left from an earlier
        // search.
        adapter.setNewData(list)

        // Slides the grid up from its off-screen position; after the slide, the folder name
        // becomes the subtitle and the one-time preview hint is offered under the toolbar.
        recycler_view.animate()
            .translationY(0f)
            .withEndAction {
                TransitionManager.beginDelayedTransition(toolbar)
                toolbar.subtitle = data.first
                showPreviewHint(toolbar)
            }
            .start()
        detailsVisible = true
    }
}


/**
 * These keys are shared by the launch extras and the saved state; KEY_SELECTED names the picked
 * item passed to the destination screen.
 */
private const val KEY_TARGET = "key_target"
private const val KEY_DURATION = "key_duration"
private const val KEY_SELECTED = "key_selected"
