/*
 * Three static checks over permission arrays, each a single loop that returns as soon as one
 * element decides the answer. isAllGranted reads the results of a permission request,
 * shouldShowRationale asks the fragment whether any permission needs an explanation first, and
 * hasPermissions checks the current grants through the fragment's context.
 */
package com.library.util;

import android.content.pm.PackageManager;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

/** Permission checks for PermissionAssistFragment. */
public final class PermissionUtils {

    private PermissionUtils() {
    }

    /**
     * An empty array yields true, since no element fails.
     */
    public static boolean isAllGranted(final int[] grantResults) {
        for (int result : grantResults) {
            if (result != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    /**
     * An empty array yields false.
     */
    public static boolean shouldShowRationale(final Fragment fragment, final String[] permissions) {
        for (String permission : permissions) {
            if (fragment.shouldShowRequestPermissionRationale(permission)) {
                return true;
            }
        }
        return false;
    }

    /**
     * requireContext throws when the fragment is not attached, so call this only while it is; an
     * empty array yields true.
     */
    public static boolean hasPermissions(final Fragment fragment, final String[] permissions) {
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(fragment.requireContext(), permission)
                    != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }
}
