/*
 * Lets the user pick several videos, then opens a target activity given by class name. Loading
 * starts as the activity is constructed. The result is grouped by parent folder name into the
 * folder list. Tapping a folder slides up a grid of its videos with a search filter. Back slides
 * the grid down again, or finishes when no folder is open. The minimum and maximum counts and the
 * target come from the saved state, or else from the launch intent, and are saved again on
 * recreation.
 */
package com.selletra.video.picker

import android.app.Activity
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.TextUtils
import android.view.MenuItem
import android.view.View
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.SimpleItemAnimator
import com.selletra.audioeditor.widget.SpaceItemDecoration
import com.selletra.video.ViewIds
import com.selletra.video.base.BaseActivity
import com.selletra.video.extension.adjustEditWindow
import com.selletra.video.extension.configEmptyView
import com.selletra.video.extension.formatFileSize
import com.selletra.video.extension.setupSearch
import com.selletra.video.widget.BackToolbar
import com.selletra.videoking.R
import com.library.util.dipToPxRounded
import com.library.util.runGuarded
import com.library.util.safeCallSilent
import com.library.util.uiJob
import com.chad.library.adapter.base.BaseQuickAdapter
import com.library.common.base.AppHolder
import java.io.File
import java.util.Arrays
import java.util.HashMap
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async

class MultiPickerActivity : BaseActivity() {

  companion object Launcher {

    /** The same object, under the name the callers reach it by. */
    @JvmField
    val launcher = this

    /**
     * 选择多个文件
     * @param min 文件选择最小值
     * @param max 文件选择最大值
     * @param target 选择文件完成之后跳转到的目标类
     */
    fun launch(host: FragmentActivity, min: Int, max: Int, target: Class<out Any>) {
      // The extras use the same keys that readArguments reads back. The target is passed by
      // canonical name and later resolved with ComponentName. A failed start is reported through
      // AppHolder instead of being thrown.
      host.runGuarded {
        val extras = Bundle().apply {
          putInt("key_min_count", min)
          putInt("key_max_count", max)
          putString("key_target", target.canonicalName)
        }
        val context: Context = host
        val opened = Intent(context, MultiPickerActivity::class.java).apply {
          putExtras(extras)
        }
        try {
          if (context !is Activity) {
            opened.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
          }
          context.startActivity(opened, null)
        } catch (e: Exception) {
          AppHolder.notifyFailure()
        }

      }
    }

    /**
     * Converts the parcelable array extra into a typed MediaEntity array. The !! throws if the
     * intent has no "key_selected" extra.
     */
    fun getSelected(intent: Intent): Array<MediaEntity> {
      return intent.getParcelableArrayExtra("key_selected")!!
        .let { array -> Arrays.copyOf(array, array.size, Array<MediaEntity>::class.java) }
    }
  }

  private lateinit var targetClass: String

  private var detailsShown = false
  private var searchItem: MenuItem? = null
  private var shownList: List<MediaEntity> = emptyList()
  /**
   * Runs in GlobalScope, so it is not tied to this activity. onFinishing cancels it explicitly.
   */
  private val mediaDeferred = GlobalScope.async { VideoLoader.INSTANCE.loadVideos() }
  /**
   * Two is the fallback for both counts when neither the saved state nor the intent supplies a
   * value.
   */
  private var minCount = 2
  private var maxCount = 2

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    readArguments(savedInstanceState)
    if (TextUtils.isEmpty(targetClass)) {
      throw IllegalArgumentException("缺少targetClass参数，必须用[MultiPickerActivity#opened()方法进入该界面]")
    }
    setContentView(R.layout.activity_multi_picker)
    (findCachedView(ViewIds.toolbar) as BackToolbar).setTitle(R.string.video_picker)
    (findCachedView(ViewIds.toolbar) as BackToolbar).adjustEditWindow()

    uiJob {
      // Videos at /m/a/x.mp4 (10 MB) and /m/a/y.mp4 (5 MB) become one triple: the folder name "a",
      // the formatted total of 15 MB, and both entities.
      mediaDeferred.await()?.let { videos ->
        videos.groupBy { File(it.path).parentFile!!.name }.map { entry ->
          Triple(entry.key, entry.value.sumOf { it.size }.formatFileSize(), entry.value)
        }.let { list ->
          (findCachedView(ViewIds.dir_view) as PickerDirView).setData(this@MultiPickerActivity, list, ::showDetails)
        }
      }
    }

    (findCachedView(ViewIds.recycler_view) as RecyclerView).addOnLayoutChangeListener(object : View.OnLayoutChangeListener {
      override fun onLayoutChange(v: View, left: Int, top: Int, right: Int, bottom: Int, oldLeft: Int, oldTop: Int, oldRight: Int, oldBottom: Int) {
        // The listener removes itself, so it runs only on the first layout. By then the height is
        // known, and the grid can be pushed off-screen without animation.
        v.removeOnLayoutChangeListener(this)
        hideRecycler(false)
      }
    })
    addBackAction(object : BaseActivity.OnBackAction {
      override fun handle(it: androidx.activity.OnBackPressedCallback) {
        // Back closes an open folder first. Only a second back press finishes the activity.
        if (detailsShown) {
          hideRecycler()
        } else {
          finish()
        }
      }
    })
  }


  private fun setupRecycler(recycler: RecyclerView) {
    recycler.setHasFixedSize(true)
    (recycler.itemAnimator as? SimpleItemAnimator)?.supportsChangeAnimations = false
    recycler.addItemDecoration(SpaceItemDecoration(0, dipToPxRounded(4), 0, 0))
    recycler.layoutManager = GridLayoutManager(this, 4)
  }

  private fun hideRecycler(animated: Boolean = true) {
    val recycler = findCachedView(ViewIds.recycler_view) as RecyclerView
    // Moving the grid down by its own height places it just below its visible area.
    val offset = recycler.height.toFloat()
    if (animated) {
      (findCachedView(ViewIds.recycler_view) as RecyclerView).animate()
        .withEndAction {
          (findCachedView(ViewIds.toolbar) as BackToolbar).subtitle = ""
        }
        .translationY(offset).start()
    } else {
      (findCachedView(ViewIds.recycler_view) as RecyclerView).translationY = offset
      (findCachedView(ViewIds.toolbar) as BackToolbar).subtitle = ""
    }
    searchItem?.isVisible = false
    // Keeping this false makes the next back press finish the activity.
    detailsShown = false
  }

  private fun showDetails(pair: Pair<String, List<MediaEntity>>) {
    val (title, list) = pair
    val recycler = findCachedView(ViewIds.recycler_view) as RecyclerView
    // The adapter, grid decoration and layout manager are created on the first folder tap only.
    // Later taps reuse the bound adapter.
    val adapter = recycler.adapter.run {
      this as? BaseQuickAdapter<MediaEntity, *>
        ?: MultiPickerAdapter(this@MultiPickerActivity, minCount, maxCount).also { adapter ->
          adapter.configEmptyView(this@MultiPickerActivity)
          setupRecycler(findCachedView(ViewIds.recycler_view) as RecyclerView)
          adapter.bindToRecyclerView(findCachedView(ViewIds.recycler_view) as RecyclerView)
        }
    }
    // The search menu item is created once. Its filter reads the list of the folder now shown.
    shownList = list
    if (searchItem == null) {
      // The filter matches simpleName without regard to case, over the folder now shown. For
      // example, "CLIP" matches "my_clip".
      searchItem = (findCachedView(ViewIds.toolbar) as BackToolbar).setupSearch { newText ->
        adapter.setNewData(shownList.filter { it.simpleName.contains(newText, true) })
      }
    }
    searchItem?.isVisible = true
    adapter.setNewData(list)
    // The grid slides back to translation 0 from the offset set by hideRecycler. The subtitle and
    // preview hint appear once the slide ends.
    recycler.animate()
      .withEndAction {
        (findCachedView(ViewIds.toolbar) as BackToolbar).subtitle = title
        SinglePickerActivity.showPreviewHint(findCachedView(ViewIds.toolbar) as BackToolbar)
      }
      .translationY(0f)
      .start()
    detailsShown = true
  }

  override fun onSaveInstanceState(outState: Bundle) {
    outState.run {
      putString("key_target", targetClass)
      putInt("key_min_count", minCount)
      putInt("key_max_count", maxCount)
    }
    super.onSaveInstanceState(outState)
  }


  private fun readArguments(bundle: Bundle?) = safeCallSilent {
    // When a saved bundle exists, the counts come from it with a default of 2, and the intent is
    // not consulted for them. The target falls back to the intent only if the bundle has no
    // string.
    targetClass = bundle?.getString("key_target") ?: intent.getStringExtra("key_target")!!
    minCount = bundle?.getInt("key_min_count", 2) ?: intent.getIntExtra("key_min_count", 2)
    maxCount = bundle?.getInt("key_max_count", 2) ?: intent.getIntExtra("key_max_count", 2)
  } ?: run {
    finish()
  }

  override fun onFinishing() {
    mediaDeferred.cancel()
  }

  fun returnResult(items: Array<MediaEntity>) {
    // 直接跳转到业务界面
    val intent = Intent()
    intent.component = ComponentName(this, targetClass)
    // The selection travels under "key_selected", the key that getSelected reads.
    intent.putExtra("key_selected", items)
    startActivity(intent)
    finish()
  }

  private var viewCache: HashMap<Int, View>? = null

  fun findCachedView(idRes: Int): View? {
    val cache = viewCache ?: HashMap<Int, View>().also { viewCache = it }
    // Each id is looked up with findViewById once, and later calls return the stored view.
    return cache[idRes] ?: findViewById<View>(idRes).also { cache[idRes] = it }
  }
}
