package com.library.util

import android.Manifest
import android.content.pm.PackageManager
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity
import com.library.util.ResourceUtilKt.getString2
import common.base.res.R

/**
 * Both permissions must be granted before action runs without asking.
 */
private val storagePermissions = arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)

/**
 * Runs action on this activity once the storage permissions are granted, asking for them first
 * when they are not. When the user refuses, a hint is shown and action does not run; with
 * finishOnDenied the activity is finished as well.
 */
@JvmOverloads
fun FragmentActivity.runGuarded(finishOnDenied: Boolean = false, action: () -> Unit) {
    val activity = this
    // When everything is already granted, action runs synchronously here and no fragment is
    // involved.
    if (storagePermissions.all { ContextCompat.checkSelfPermission(activity, it) == PackageManager.PERMISSION_GRANTED }) {
        action()
        return
    }
    // Result 0 means granted. Any other value counts as a refusal.
    AssistFragmentKt.withAssistFragment(activity) { fragment ->
        fragment.requestPermissionsOrShowDialog(null, storagePermissions) { result ->
            if (result == 0) {
                action()
            } else {
                showToast(getString2(R.string.storage_permission_denied))
                // Runs after the hint is posted, so the hint still shows on the finishing screen.
                if (finishOnDenied) activity.finish()
            }
        }
    }
}

/** [runGuarded] under the name the picker uses. */
fun FragmentActivity.runWithPermission(finishOnDenied: Boolean = false, action: () -> Unit) = runGuarded(finishOnDenied, action)
