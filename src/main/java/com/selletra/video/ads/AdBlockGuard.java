/*
 * Runs the given action only while AdDayClicks reports the daily click limit not yet reached.
 */
package com.selletra.video.ads;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

public final class AdBlockGuard {
    public static final void runUnlessAdBlocked(Function0<Unit> action) {
        if (AdDayClicks.INSTANCE.isUnderDayLimit()) {
            action.invoke();
        }
    }
}
