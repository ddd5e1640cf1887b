/*
 * Shows a dialog of radio buttons for the three audio modes and reports the pick through a
 * callback. Each button carries its string resource ID as its tag, so the button matching the
 * caller's value starts checked. Pressing OK reads the checked button's tag back into onSelected,
 * and Cancel closes the dialog without calling back.
 */
package com.selletra.video.reverse

import android.content.DialogInterface
import android.view.LayoutInflater
import android.view.View
import android.widget.LinearLayout
import android.widget.RadioButton
import androidx.appcompat.app.AlertDialog
import androidx.core.view.setPadding
import androidx.fragment.app.FragmentActivity
import com.selletra.video.widget.MultiLineRadioGroup
import com.selletra.videoking.R
import com.library.util.dipToPxRounded
import com.library.util.ResourceUtilKt.getString2

object AudioTypeDialog {
    /**
     * These string resource IDs serve both as the button labels and as the mode values that
     * onSelected receives.
     */
    private val audioTypes = intArrayOf(R.string.normal, R.string.reverse, R.string.mute)

    fun show(host: FragmentActivity, selected: Int, onSelected: (Int) -> Unit) {
        val group = MultiLineRadioGroup(host)
        group.orientation = LinearLayout.HORIZONTAL
        group.setPadding(dipToPxRounded(8))
        audioTypes.forEach {
            val button = LayoutInflater.from(group.context).inflate(R.layout.widget_common_radio_button, group, false) as RadioButton
            button.id = View.generateViewId()
            button.tag = it
            button.text = getString2(it)
            group.addView(button)
            // A button is pre-checked only when its resource ID equals selected; any other value
            // leaves the group with nothing checked.
            if (it == selected) {
                group.check(button.id)
            }
        }
        AlertDialog.Builder(host).run {
            setTitle(R.string.audio)
            setView(group)
            setPositiveButton(android.R.string.ok, AudioDialogOkListener(group, onSelected))
            setNegativeButton(android.R.string.cancel, null)
        }.show()
    }

    private class AudioDialogOkListener(private val group: MultiLineRadioGroup, private val onSelected: (Int) -> Unit) : DialogInterface.OnClickListener {
        override fun onClick(dialog: DialogInterface?, which: Int) {
            // The mode comes from the tag rather than the label, so the caller gets back the same
            // resource ID that show assigned.
            val button = group.findViewById<RadioButton>(group.checkedRadioButtonId)
            onSelected(button.tag as Int)
        }
    }
}
