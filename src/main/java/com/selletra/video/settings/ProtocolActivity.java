/*
 * Shows a local HTML page from the app's assets beneath a back toolbar, with the layout built in
 * code as a vertical LinearLayout. Launcher starts the screen with a title and an asset file name
 * stored under key_title and key_uri. onCreate reads them back, preferring a saved-state bundle
 * over the intent. onSaveInstanceState writes the same keys, so a recreated screen shows the same
 * page. openPrivacy and openUserAgreement are the public entry points, each tied to one fixed
 * asset name.
 */
package com.selletra.video.settings;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.LinearLayout;

import com.selletra.video.base.BaseActivity;
import com.selletra.video.extension.ExtensionKt;
import com.selletra.video.widget.BackToolbar;
import com.selletra.videoking.R;
import com.library.util.ResourceUtilKt;

import com.library.common.base.AppHolder;

import kotlin.Pair;
import kotlin.TuplesKt;
import kotlin.jvm.internal.Intrinsics;

public final class ProtocolActivity extends BaseActivity {
    /**
     * The shared Launcher; its constructor is private, so only this class can create one.
     */
    public static final Launcher launcher = new Launcher();
    /**
     * Both fields start empty, are set in onCreate and are written back in onSaveInstanceState.
     */
    private String title = "";
    private String uri = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        Intrinsics.checkNotNullExpressionValue(intent, "intent");
        Pair<String, String> titleAndUri = ProtocolActivity.launcher.extractTitleAndUri(intent, savedInstanceState);
        title = titleAndUri.component1();
        uri = titleAndUri.component2();

        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);

        BackToolbar toolbar = new BackToolbar(this);
        toolbar.setTitleTextAppearance(this, R.style.TitleAppearance);
        toolbar.setTitle(title);

        WebView webView = new WebView(this);
        webView.setBackgroundColor(Color.WHITE);
        ExtensionKt.loadAssetsFile(webView, uri);

        layout.addView(toolbar);
        // Added after the toolbar with MATCH_PARENT height, so in the vertical layout the web view
        // fills the space left below it.
        layout.addView(webView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        setContentView(layout);
    }

    public static final class Launcher {

        private Launcher() {
        }

        private final void launch(BaseActivity host, String title, String assetUri) {
            Bundle bundle = new Bundle();
            bundle.putString("key_title", title);
            bundle.putString("key_uri", assetUri);
            Intent intent = new Intent(host, ProtocolActivity.class).putExtras(bundle);

            try {
                if (!(host instanceof Activity)) {
                    // A non-activity host needs the new-task flag to start an activity.
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                }

                // Any exception from starting the screen is caught and ignored, since the isDebug
                // result is unused, so a failed launch leaves the user on the current screen.
                host.startActivity(intent, null);
            } catch (Exception ex) {
                AppHolder.isDebug();
            }

        }

        // A saved state wins over the launch intent; missing values become empty strings
        private final Pair<String, String> extractTitleAndUri(Intent intent, Bundle bundle) {
            String uri = "";
            String title = "";
            Pair<String, String> pair;
            if (bundle != null) {
                // These are the same keys that launch and onSaveInstanceState write.
                pair = TuplesKt.to(bundle.getString("key_title", ""), bundle.getString("key_uri", ""));
            } else {
                String titleExtra = intent.getStringExtra("key_title");
                if (titleExtra != null) {
                    title = titleExtra;
                }

                String uriExtra = intent.getStringExtra("key_uri");
                if (uriExtra != null) {
                    uri = uriExtra;
                }

                pair = TuplesKt.to(title, uri);
            }

            return pair;
        }

        /**
         * Each entry point pairs a title string resource with a fixed asset file name that
         * onCreate passes to loadAssetsFile.
         */
        public final void openPrivacy(BaseActivity host) {
            Intrinsics.checkNotNullParameter(host, "host");
            this.launch(host, ResourceUtilKt.getString2(R.string.privacy), "yinsi.html");
        }

        public final void openUserAgreement(BaseActivity host) {
            Intrinsics.checkNotNullParameter(host, "host");
            this.launch(host, ResourceUtilKt.getString2(R.string.user), "user.html");
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        Intrinsics.checkNotNullParameter(outState, "outState");
        outState.putString("key_title", title);
        outState.putString("key_uri", uri);
        // Saves the values read in onCreate so that extractTitleAndUri can restore them from this
        // bundle after recreation.
        super.onSaveInstanceState(outState);
    }
}
