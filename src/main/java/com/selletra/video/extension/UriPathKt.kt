/*
 * Turns a Uri into a filesystem path string when one can be found. queryFilePath picks a branch by
 * the kind of Uri: document Uris from the external storage, downloads or media providers, then
 * file Uris, then any other content Uri. The document and content branches get the DATA column
 * through queryDataColumn. Any exception is reported through onExceptionCaught and gives null, and
 * the branch taken is logged with its result.
 */
@file:JvmName("UriPathKt")

package com.selletra.video.extension

import android.content.ContentUris
import android.net.Uri
import android.os.Environment
import android.os.ParcelFileDescriptor
import android.provider.DocumentsContract
import android.provider.MediaStore
import androidx.core.net.toFile
import com.selletra.video.mydocuments.StorageDirs
import com.library.util.isContentUri
import com.library.util.isFileUri
import com.library.util.logDebug
import com.library.common.base.AppHolder.appContext
import com.library.common.base.AppHolder.onExceptionCaught

@Suppress("DEPRECATION")
fun Uri.queryFilePath(): String? {
    // Labels the branch for the final log. It is set by also after a branch returns, so it stays
    // UnknownUri only for the fallbacks that return null directly.
    var method = "UnknownUri"
    val path = try {
        when {
            DocumentsContract.isDocumentUri(appContext, this) -> when {
                isExternalStorageDocument() -> {
                    // An id such as primary:Movies/a.mp4 splits into the volume and a relative
                    // path, which gives the external storage root followed by /Movies/a.mp4. An id
                    // without a colon has no parts[1], so the lookup throws and the catch returns
                    // null.
                    val parts = DocumentsContract.getDocumentId(this).split(":".toRegex())
                        .dropLastWhile { it.isEmpty() }.toTypedArray()
                    if ("primary".equals(parts[0], true)) {
                        (Environment.getExternalStorageDirectory().toString() + "/" + parts[1])
                            .also { method = "ExternalStorage" }
                    } else {
                        null
                    }
                }
                isDownloadsDocument() -> {
                    val id = DocumentsContract.getDocumentId(this)
                    logDebug("Uri.queryFileInfo", "DownloadsDocumentId=$id uri=$this")
                    // The downloads id must be numeric. If toLong fails, the outer catch turns the
                    // result into null.
                    val contentUri =
                        ContentUris.withAppendedId(
                            Uri.parse("content://downloads/public_downloads"),
                            id.toLong()
                        )
                    queryDataColumn(contentUri).also { method = "DownloadsDocument" }
                }
                isMediaDocument() -> {
                    val id = DocumentsContract.getDocumentId(this)
                    // An id such as video:42 picks the collection Uri by its prefix and passes the
                    // rest as the _id argument. An unknown prefix gives a null Uri, and
                    // queryDataColumn answers that with null.
                    val parts = id.split(":".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
                    val type = parts[0]
                    val contentUri = when (type) {
                        "image" -> StorageDirs.instance.imageUri
                        "video" -> StorageDirs.instance.videoUri
                        "audio" -> StorageDirs.instance.audioUri
                        else -> null
                    }
                    val selection = "_id=?"
                    val selectionArgs = arrayOf(parts[1])
                    queryDataColumn(contentUri, selection, selectionArgs).also { method = "MediaDocument" }
                }
                else -> null
            }

            this.isFileUri -> {
                toFile().absolutePath.also { method = "FileUri" }
            }
            this.isContentUri -> {
                queryDataColumn(this).also { method = "ContentUri" }
            }
            else -> null
        }
    } catch (e: Exception) {
        onExceptionCaught()
        null
    }
    logDebug("Uri.queryFileInfo", "source=$method path=$path")
    return path
}

fun Uri.isExternalStorageDocument(): Boolean = "com.android.externalstorage.documents" == authority
fun Uri.isDownloadsDocument(): Boolean = "com.android.providers.downloads.documents" == authority
fun Uri.isMediaDocument(): Boolean = "com.android.providers.media.documents" == authority

/**
 * Returns the DATA value of the first matching row, or null for a null uri, a failed query, no
 * rows or a missing column.
 */
private fun queryDataColumn(
    uri: Uri?,
    selection: String? = null,
    selectionArgs: Array<String>? = null
): String? {
    if (uri == null) {
        return null
    }
    val cursor = try {
        appContext.contentResolver.query(
            uri, arrayOf(MediaStore.MediaColumns.DATA),
            selection, selectionArgs, null
        )
    } catch (e: Exception) {
        onExceptionCaught()
        null
    }
    // use closes the cursor on every exit, including the early return inside the block.
    cursor?.use {
        if (it.moveToFirst()) {
            val index = it.getColumnIndex(MediaStore.MediaColumns.DATA)
            if (index != -1) {
                return it.getString(index)
            }
        }
    }
    return null
}

private val fileDescriptors by lazy { mutableMapOf<String, ParcelFileDescriptor>() }
