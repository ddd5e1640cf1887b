/*
 * Builds the pending-request queue for PangleAd. A LinkedHashSet keeps the flush order equal to
 * the insertion order, and Collections.synchronizedSet serializes single add and clear calls made
 * from different threads.
 */
package com.library.ad.pangle;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

final class PendingRequestSetProvider extends Lambda<Set> implements Function0<Set> {
    public static final PendingRequestSetProvider INSTANCE = new PendingRequestSetProvider();

    PendingRequestSetProvider() {
        super(0);
    }

    @Override
    public final Set invoke() {
        return Collections.synchronizedSet((Set)(new LinkedHashSet()));
    }
}
