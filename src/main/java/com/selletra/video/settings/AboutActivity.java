/*
 * Builds the about screen: a toolbar titled with the about string, and a version text view that
 * shows the launcher icon above a line made of the app name, " v" and the installed versionName.
 * Views are looked up through findCachedView, which memoizes findViewById results per id. All of
 * onCreate sits in one try block. This lets the checked exception from getPackageInfo leave
 * onCreate, which declares none, by rethrowing it through sneakyThrow.
 */
package com.selletra.video.settings;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.selletra.video.ViewIds;
import com.selletra.video.base.BaseActivity;
import com.selletra.video.widget.BackToolbar;
import com.selletra.videoking.R;
import com.library.util.AndroidUtilsKt;
import com.library.util.ResourceUtilKt;

import kotlin.jvm.internal.Intrinsics;

import java.util.HashMap;

public final class AboutActivity extends BaseActivity {
    private HashMap viewCache;

    /**
     * Returns the cached view for id, calling findViewById only when no non-null view is stored
     * yet.
     */
    public View findCachedView(int id) {
        if (this.viewCache == null) {
            this.viewCache = new HashMap();
        }

        View view = (View) this.viewCache.get(id);
        if (view == null) {
            view = this.findViewById(id);
            this.viewCache.put(id, view);
        }

        return view;
    }

    protected void onCreate(Bundle savedInstanceState) {
        try {
            super.onCreate(savedInstanceState);
            setContentView(R.layout.activity_about);
            ((BackToolbar) this.findCachedView(ViewIds.toolbar)).setTitle(R.string.about);
            TextView versionIconView = (TextView) this.findCachedView(ViewIds.version);
            Intrinsics.checkNotNullExpressionValue(versionIconView, "version");
            // The left, right and bottom drawables stay null, so only the top icon is set.
            AndroidUtilsKt.setDrawables(versionIconView, null, ResourceUtilKt.getDrawable(R.mipmap.ic_launcher_foreground), null, null);
            // Flags 0 request only basic info for this app's own package; the title is the app
            // name, a space, "v", then versionName.
            String title = this.getString(com.umeng.umzid.R.string.app_name) + " v" + this.getPackageManager().getPackageInfo(this.getPackageName(), 0).versionName;
            // Returns the same cached instance that received the icon, so the icon and text end up
            // on one view.
            TextView versionView = (TextView) this.findCachedView(ViewIds.version);
            Intrinsics.checkNotNullExpressionValue(versionView, "version");
            versionView.setText(title);
        } catch (Throwable throwable) {
            // getPackageInfo's checked exception is passed on unchanged
            throw sneakyThrow(throwable);
        }
    }

    /**
     * The cast to the type parameter is erased at run time, so the throwable is rethrown as it is,
     * and the compiler does not require callers to declare it.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
