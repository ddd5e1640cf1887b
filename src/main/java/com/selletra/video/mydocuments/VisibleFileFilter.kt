/*
 * Rejects names that start with a dot, and null names, when listing.
 */
package com.selletra.video.mydocuments

import java.io.File
import java.io.FilenameFilter

internal object VisibleFileFilter : FilenameFilter {
    override fun accept(dir: File?, name: String?): Boolean = name?.startsWith(".") == false
}
