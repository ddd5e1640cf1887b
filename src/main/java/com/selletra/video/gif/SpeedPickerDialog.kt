/*
 * Lets the user pick a playback speed from a fixed list. showSpeedDialog builds one radio button
 * per value in itemValues, tags it with that Float, checks the one equal to selectedSpeed and
 * shows the group in an AlertDialog. Pressing OK lets SpeedClickListener read the checked button's
 * tag and pass it to onSelected, while cancel does nothing.
 */
package com.selletra.video.gif

import android.content.DialogInterface
import android.view.LayoutInflater
import android.view.View
import android.widget.RadioButton
import android.widget.RadioGroup
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.FragmentActivity
import com.selletra.video.widget.MultiLineRadioGroup
import com.selletra.videoking.R
import com.library.util.dipToPxRounded

class SpeedPickerDialog(private val itemValues: FloatArray) {

    /**
     * 显示倍速选择对话框
     *
     * @param host 宿主Activity
     * @param selectedSpeed 当前选中的倍速
     * @param onSelected 回调函数
     */
    fun showSpeedDialog(host: FragmentActivity, selectedSpeed: Float, onSelected: (Float) -> Unit) {
        val radios = MultiLineRadioGroup(host).apply {
            orientation = RadioGroup.HORIZONTAL
            dipToPxRounded(8).also { setPadding(it, it, it, it) }
            for (speed in itemValues) {
                val radio =
                    LayoutInflater.from(context).inflate(R.layout.widget_common_radio_button, this, false) as RadioButton
                // Each button needs its own id so check() and checkedRadioButtonId can find it.
                radio.id = View.generateViewId()
                radio.tag = speed
                radio.text = "x$speed"
                addView(radio)
                // Exact float comparison; when no value equals selectedSpeed, no button starts
                // checked.
                if (speed == selectedSpeed) check(radio.id)
            }
        }
        AlertDialog.Builder(host).apply {
            setTitle(R.string.video_speed)
            setView(radios)
            setPositiveButton(android.R.string.ok, SpeedClickListener(radios, onSelected))
            setNegativeButton(android.R.string.cancel, null)
            show()
        }
    }

    private class SpeedClickListener(
        private val group: MultiLineRadioGroup,
        private val onSelected: (Float) -> Unit
    ) : DialogInterface.OnClickListener {

        override fun onClick(dialog: DialogInterface?, which: Int) {
            // The callback receives the Float stored in the tag when the button was built, not the
            // label text.
            group.findViewById<View>(group.checkedRadioButtonId).tag.let { it as Float }?.let {
                onSelected(it)
            }
        }
    }
}
