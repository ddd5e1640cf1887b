/*
 * Builds a two-page settings panel inside a BackgroundActivity. An aspect-ratio list and a color
 * list sit in a pager that cannot be swiped, so the indicator radio group is the only way to
 * change pages. Both lists are created in code from the panel's own attributes, are given the
 * activity, and get fixed ids before they go into the adapter. A failure while restoring saved
 * state is reported instead of thrown.
 */
package com.selletra.video.background

import android.content.Context
import android.os.Parcelable
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import com.selletra.video.ViewIds
import com.selletra.video.crop.AspectRatio
import com.selletra.video.crop.AspectRatioListView
import com.selletra.video.widget.IndicatorRadioGroup
import com.selletra.video.widget.NoSwipeViewPager
import com.selletra.video.widget.ViewPagerAdapter
import com.selletra.videoking.R
import com.library.util.findActivity
import com.library.common.base.AppHolder

class BackgroundConfigView(context: Context, attrs: AttributeSet) : LinearLayout(context, attrs) {

    init {
        View.inflate(context, R.layout.layout_background_config, this)
        // The panel must be inflated inside a BackgroundActivity, because this cast throws for any
        // other host.
        val activity = findActivity() as BackgroundActivity

        val ratioView = createRatioView(activity, attrs).also {
            it.id = R.id.ratio_list_view
            (it as AspectRatioListView).setAspectRatios(0, AspectRatio.getPresets(), activity)
        }
        val colorView = createColorView(activity, attrs).also {
            it.id = R.id.color_list_view
            (it as ColorListView).setup(R.drawable.ic_bg_blur, activity)
        }

        // The order of this array sets the page indices, so the ratio list is page 0 and the color
        // list is page 1, matching the listener below.
        findViewById<NoSwipeViewPager>(ViewIds.view_pager).adapter =
            ViewPagerAdapter(arrayOf(ratioView, colorView))
        findViewById<IndicatorRadioGroup>(ViewIds.indicator_group).setOnCheckedChangeListener { _, checkedId ->
            when (checkedId) {
                R.id.ratio -> {
                    findViewById<NoSwipeViewPager>(ViewIds.view_pager).currentItem = 0
                }
                R.id.color -> {
                    findViewById<NoSwipeViewPager>(ViewIds.view_pager).currentItem = 1
                }
            }
        }
        // Checking the ratio button after the listener is attached shows page 0.
        findViewById<IndicatorRadioGroup>(ViewIds.indicator_group).check(R.id.ratio)
    }

    private fun createColorView(activity: BackgroundActivity, attrs: AttributeSet): ViewGroup {
        return ColorListView(activity, attrs)
    }

    private fun createRatioView(activity: BackgroundActivity, attrs: AttributeSet): ViewGroup {
        return AspectRatioListView(activity, attrs)
    }

    /**
     * An exception from the default restore is caught and passed to AppHolder.reportError, so the
     * panel keeps its fresh state.
     */
    override fun onRestoreInstanceState(state: Parcelable?) {
        try {
            super.onRestoreInstanceState(state)
        } catch (e: Exception) {
            AppHolder.reportError()
        }
    }

}
