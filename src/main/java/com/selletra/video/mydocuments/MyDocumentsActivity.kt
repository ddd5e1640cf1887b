/*
 * Builds one DocumentListView per radio_group child and shows them in a ViewPager. The radio
 * buttons and the pager are kept in step in both directions. setupViewPager reads radio_group, so
 * it runs after setContentView. It fills documentPages, which each page's toolbar search callback
 * goes through. onCreate then checks the videos button to choose the starting page and starts ad
 * preloading.
 */
package com.selletra.video.mydocuments

import android.os.Bundle
import android.view.View
import android.widget.RadioButton
import androidx.core.view.children
import androidx.viewpager.widget.ViewPager
import com.selletra.video.ads.CheckedAdController
import com.selletra.video.ads.ReadyAdController
import com.selletra.video.base.BaseActivity
import com.selletra.video.extension.adjustEditWindow
import com.selletra.video.widget.ViewPagerAdapter
import com.selletra.videoking.R
import kotlinx.android.synthetic.main.activity_my_documents.*

class MyDocumentsActivity : BaseActivity() {

    /** The pages of the tabs, in tab order; the toolbar search filters each of them. */
    internal var documentPages: List<DocumentListView> = emptyList()

    private fun setupViewPager(viewPager: ViewPager) {
        // Indexes 0 to 2 pick their own directory sets; index 3 and above all use audioSplitDirs.
        fun newView(index: Int): View {
            val files = when (index) {
                0 -> StorageDirs.instance.allDirs
                1 -> StorageDirs.instance.snapshotDirs
                2 -> StorageDirs.instance.gifDirs
                else -> StorageDirs.instance.audioSplitDirs
            }
            return DocumentListView(this, files)
        }

        // The page count follows the number of radio_group children, so a tab added to the layout
        // gets a page.
        val pageViews =
            radio_group.run { Array(childCount) { newView(it) } }
        documentPages = pageViews.map { it as DocumentListView }
        viewPager.adapter = ViewPagerAdapter(pageViews)
        view_pager.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
            }

            override fun onPageScrollStateChanged(state: Int) {
            }

            // Checking the button runs the radio listener, which sets the same currentItem.
            // ViewPager ignores that, so the two listeners do not loop.
            override fun onPageSelected(position: Int) {
                (radio_group.getChildAt(position) as RadioButton).isChecked = true
            }
        })
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_my_documents)
        toolbar.setTitle(R.string.my_documents)
        toolbar.adjustEditWindow()
        val vp = view_pager
        setupViewPager(vp)
        // Moves the pager to the index of the checked child, stopping at the first match.
        radio_group.setOnCheckedChangeListener { _, checkedId ->
            radio_group.children.forEachIndexed { index, view ->
                if (view.id != checkedId) return@forEachIndexed
                view_pager.currentItem = index
                return@setOnCheckedChangeListener
            }
        }
        // Fires the listener above, so the starting page is the one at the videos button's index.
        radio_group.check(R.id.videos)
        ReadyAdController.preloadAd()
        CheckedAdController.showIfReady(ad_container)
    }

}
