/*
 * Shows the non-empty files of the given directories that do not start with a dot, as a list page
 * inside MyDocumentsActivity. The constructor sets up the list and calls showData at once.
 * showData awaits loadDocumentsAsync and passes the result to updateItems, which keeps it as the
 * source list for filter. A tap or long press opens MediaResultActivity, first showing a progress
 * dialog when ReadyAdController reports ready. A RESULT_OK return reloads the list.
 */
package com.selletra.video.mydocuments

import android.annotation.SuppressLint
import android.app.Activity
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.SimpleItemAnimator
import com.selletra.audioeditor.widget.SafeLinearLayoutManager
import com.selletra.audioeditor.widget.SpaceItemDecoration
import com.selletra.video.ads.ReadyAdController
import com.selletra.video.extension.configEmptyView
import com.selletra.video.extension.setupSearch
import com.selletra.video.extension.runDelayedDialogTask
import com.selletra.video.extension.createProgressDialog
import com.selletra.video.picker.MediaEntity
import com.selletra.video.picker.MediaEntityKt.fileToMediaEntity
import com.selletra.video.result.MediaResultActivity
import com.selletra.videoking.R
import com.chad.library.adapter.base.BaseQuickAdapter
import com.library.util.asyncJob
import com.library.util.dipToPxRounded
import com.library.util.ResourceUtilKt.getString2
import com.library.util.lazyNone
import com.library.util.uiJob
import kotlinx.android.synthetic.main.activity_my_documents.*
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.delay
import java.io.File

@SuppressLint("ViewConstructor")
internal class DocumentListView(
    private val host: MyDocumentsActivity, private val dirs: Array<File>
) : RecyclerView(host), BaseQuickAdapter.OnItemClickListener, BaseQuickAdapter.OnItemLongClickListener {

    /**
     * Built on first access, which is the adapter assignment in init. Both click kinds are routed
     * back to this view.
     */
    private val dataAdapter by lazyNone {
        MyDocumentsAdapter().apply {
            configEmptyView(host)
            setOnItemClickListener(this@DocumentListView)
            setOnItemLongClickListener(this@DocumentListView)
        }
    }

    /**
     * The full, unfiltered result of the last load, and filter always starts from it. This means
     * narrowing the search text and then widening it brings items back. The list stays empty until
     * the first load ends, so filtering before then shows nothing.
     */
    private var items: List<MediaEntity> = emptyList()

    init {
        setHasFixedSize(true)
        (itemAnimator as? SimpleItemAnimator)?.supportsChangeAnimations = false
        addItemDecoration(SpaceItemDecoration(0, dipToPxRounded(4), 0, 0))
        layoutManager = SafeLinearLayoutManager(host, RecyclerView.VERTICAL, false)
        adapter = dataAdapter
        // Each page starts loading when MyDocumentsActivity builds it, not when it is first shown.
        showData()
    }

    /** Shows the loaded items whose name contains [text]. */
    fun filter(text: String) = dataAdapter.setNewData(items.filter { it.simpleName.contains(text, true) })

    /**
     * All pages share one toolbar, so the search callback set last replaces earlier ones; it
     * filters every page.
     */
    private fun updateItems(items: List<MediaEntity>) {
        // Stored before the adapter is updated, so search text typed afterwards filters this new
        // list.
        this.items = items
        // 配置搜索
        host.toolbar.setupSearch { newText ->
            host.documentPages.forEach { it.filter(newText) }
        }
        // Shows the whole list even if search text is already in the toolbar.
        dataAdapter.setNewData(items)
    }

    /**
     * Each directory's files are sorted newest first, then appended in the order of files. For
     * directories A and B, all of A comes before all of B, whatever their dates.
     */
    private fun loadDocumentsAsync(files: Array<File>): Deferred<ArrayList<MediaEntity>> = host.asyncJob {
        val newItems = ArrayList<MediaEntity>()
        val extDirs = files.filter { it.exists() && it.isDirectory }
        extDirs.forEach {
            // A null from listFiles adds nothing for that directory, and zero-length files are
            // dropped.
            val list = it.listFiles(VisibleFileFilter)?.filter { f -> f.exists() && f.length() > 0 }?.sortedWith(
                LastModifiedComparator()
            )?.map { f -> fileToMediaEntity(f, false) } ?: emptyList()
            newItems.addAll(list)
        }
        return@asyncJob newItems
    }


    private fun showData() {
        // The block suspends on await, so updateItems runs only once loading has finished.
        host.runDelayedDialogTask(true) {
            updateItems(loadDocumentsAsync(dirs).await())
        }
    }

    /**
     * Only RESULT_OK triggers a reload; any other result leaves the list and its filter as they
     * are.
     */
    private fun openResult(item: MediaEntity) {
        MediaResultActivity.start(host, item, fromDocument = true) { resultCode ->
            if (resultCode == Activity.RESULT_OK) showData()
        }
    }


    override fun onItemClick(adapter: BaseQuickAdapter<*, *>?, view: View?, position: Int) {
        // The position refers to the adapter's current, possibly filtered, data. A null item ends
        // the handler.
        val mediaEntity = dataAdapter.getItem(position) ?: return
        host.uiJob {
            // 展示广告
            if (!ReadyAdController.isReady()) {// 无广告
                openResult(mediaEntity)
                return@uiJob
            }
            // 显示广告
            val progressDialog = host.createProgressDialog(getString2(R.string.load_ads))
            progressDialog.show()
            // A fixed 1600 ms wait with the dialog showing, before the result screen opens and the
            // banner is loaded into the toolbar.
            delay(1600)
            progressDialog.dismiss()
            openResult(mediaEntity)
            ReadyAdController.loadBanner(host.toolbar)
        }
    }

    override fun onItemLongClick(adapter: BaseQuickAdapter<*, *>?, view: View?, position: Int): Boolean {
        // A long press does the same as a tap; returning true marks the event as consumed.
        onItemClick(adapter, view, position)
        return true
    }
}
