/*
 * Sorts File elements newest first; other element types fail the cast.
 */
package com.selletra.video.mydocuments

import java.io.File

class LastModifiedComparator<T> : Comparator<T> {
    override fun compare(o1: T, o2: T): Int = (o2 as File).lastModified().compareTo((o1 as File).lastModified())
}
