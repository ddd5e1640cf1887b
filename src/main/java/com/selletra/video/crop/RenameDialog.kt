/*
 * A dialog that asks for an output name and a quality level, then passes both to onRename.
 * showDialog shows it, fills in the current title, preloads a banner ad and logs an event.
 * onCreate sets up the layout and hides the title and resolution sections; once the quality group
 * is laid out, it sizes each option to a third of its width and appends an estimated size. On
 * confirm, the typed name (or the original title if blank) is sanitized and the bitrate is scaled
 * by the chosen factor; every click dismisses the dialog.
 */
package com.selletra.video.crop

import android.os.Bundle
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.core.view.children
import androidx.core.view.doOnLayout
import androidx.fragment.app.FragmentActivity
import com.selletra.video.ads.BannerAdController
import com.selletra.video.analytics.logEventWithData
import com.selletra.video.extension.eventName
import com.selletra.video.extension.formatFileSize
import com.selletra.video.widget.MultiLineRadioGroup
import com.selletra.videoking.R
import kotlin.math.roundToInt
import kotlin.math.roundToLong

internal class RenameDialog(
    context: FragmentActivity,
    private val fileTitle: String,
    private val fileSize: Long,
    private val bitrate: Int,
    private val onRename: (name: String, bitrate: Int) -> Unit
) : AlertDialog(context), View.OnClickListener {

    // 定义文件名非法字符的正则表达式
    companion object{
        /**
         * Matches runs of \ / " : * | < >, so each run becomes one underscore: "a/:b" gives "a_b".
         */
        private val illegalCharsRegex = "[\\\\/\":*|<>]+".toRegex()
        /**
         * 生成一个合法的文件名。  注意：1. 它不会检查文件是否已存在，也不会验证目录路径是否存在。 2. 对于长度超过 100 的文件名，会截断并拼接 50 个字符和后 50 个字符，用 `...` 连接。
         * @param fileName 原始文件名。
         * @return 合法的文件名。
         */
        fun sanitizeFileName(fileName: String): String {
            val sanitizedName = fileName.replace(illegalCharsRegex, "_")

            // 如果文件名长度大于 100，则截取首尾 50 个字符并拼接
            return if (sanitizedName.length > 100) {
                // A 150-character name becomes 103 characters: 50, then "...", then the last 50.
                val start = sanitizedName.substring(0, 50) // 取前 50 个字符
                val end = sanitizedName.substring(sanitizedName.length - 50) // 取后 50 个字符
                "$start...$end" // 拼接 "..."
            } else {
                sanitizedName // 否则返回替换后的文件名
            }
        }

    }
    private val sourceTag = context.eventName()

    fun showDialog() {
        super.show()
        // Set after show(), since show creates the dialog and runs onCreate, which inflates the
        // views.
        findViewById<EditText>(R.id.file_alias)!!.setText(fileTitle)
        BannerAdController.instance.preloadAd()
        logEventWithData("$sourceTag Filename Dialog")
    }

    /**
     * Any id other than high and medium gets 0.5.
     */
    private fun getQualityFactor(v: View) = when (v.id) {
        R.id.high -> 1.0f
        R.id.medium -> 0.8f
        else -> 0.5f
    }

    override fun onClick(v: View?) {
        if (v?.id == R.id.confirm) {
            val newName = findViewById<EditText>(R.id.file_alias)!!.text?.toString()?.trim()
            val name = if (newName.isNullOrBlank()) fileTitle else newName
            val radioButtonId = findViewById<MultiLineRadioGroup>(R.id.quality_group)!!.checkedRadioButtonId
            val quality = getQualityFactor(findViewById<View>(radioButtonId)!!)
            // Bitrate 2000000 with medium (0.8) becomes 1600000.
            val newBitrate = (bitrate * quality).roundToInt()
            onRename(sanitizeFileName(name), newBitrate)
        }
        // Cancel and confirm both close the dialog.
        dismiss()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Only the buttons close it.
        setCanceledOnTouchOutside(false)
        setContentView(R.layout.dialog_file_name)
        findViewById<TextView>(R.id.cancel)!!.setOnClickListener(this)
        findViewById<TextView>(R.id.confirm)!!.setOnClickListener(this)

        findViewById<LinearLayout>(R.id.file_title_container)!!.visibility = View.GONE
        findViewById<LinearLayout>(R.id.resolution)!!.visibility = View.GONE
        // Runs after layout so the group's width is known before it is split into thirds.
        findViewById<MultiLineRadioGroup>(R.id.quality_group)!!.doOnLayout {
            val child = it.width / 3
            findViewById<MultiLineRadioGroup>(R.id.quality_group)!!.children.forEach { btn ->
                btn.layoutParams.width = child
                // fileSize / 1000 is integer division. fileSize 60000 with bitrate 1000000 on high
                // gives 60 * 1128000 / 8 = 8460000.
                val ticket = fileSize / 1000 * (128000 + bitrate * getQualityFactor(btn)) / 8
                val sizeString = ticket.roundToLong().formatFileSize()
                (btn as? TextView)?.append("\n$sizeString")
            }
        }

    }
}
