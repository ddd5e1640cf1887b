package com.library.util

import androidx.fragment.app.FragmentActivity

/** [runGuarded] under the name the main screen's buttons use. */
@JvmOverloads
fun FragmentActivity.runAction(finishOnDenied: Boolean = false, action: () -> Unit) = runGuarded(finishOnDenied, action)
