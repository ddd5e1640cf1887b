/*
 * A shared function object that writes an exception's message to the debug log under the
 * insertToMediaStore tag; invoke hands the exception to logError and returns Unit.
 */
package com.selletra.video.picker;

import com.library.util.AndroidUtilsKt;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Lambda;

final class InsertErrorLogger extends Lambda<Unit>
    implements Function1<Exception, Unit> {
    public static final InsertErrorLogger INSTANCE = new InsertErrorLogger();

    InsertErrorLogger() {
        // Arity 1 matches the single Exception argument.
        super(1);
    }

    public final void logError(Exception exc) {
        AndroidUtilsKt.logDebug("insertToMediaStore", "updateToMediaStore失败，错误：" + exc.getMessage());
    }

    @Override
    public Unit invoke(Exception exc) {
        logError(exc);
        return Unit.INSTANCE;
    }
}
