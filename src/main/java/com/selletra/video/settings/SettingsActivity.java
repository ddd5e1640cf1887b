/*
 * Builds the settings list from four text rows: feedback, user agreement, privacy and about.
 * styleMenuItem gives each row a ripple background, a primary-tinted left icon and a right arrow,
 * and routes its clicks to this activity's onClick. onClick picks the action by view id and logs
 * the click with the row's label when a branch matched. Feedback opens a mail composer with a
 * subject holding the label, app name and version code, the agreement and privacy rows go through
 * ProtocolActivity's launcher, and about starts AboutActivity. Views come from findCachedView,
 * which memoizes findViewById per id.
 */
package com.selletra.video.settings;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.selletra.video.ViewIds;
import com.selletra.video.analytics.AnalyticsHelper;
import com.selletra.video.base.BaseActivity;
import com.selletra.video.widget.BackToolbar;
import com.selletra.videoking.R;
import com.library.util.AndroidUtilsKt;
import com.library.util.DrawableBuilderKt;
import com.library.util.ResourceUtilKt;

import com.library.common.base.AppHolder;

import kotlin.jvm.internal.Intrinsics;

import java.util.HashMap;

public final class SettingsActivity extends BaseActivity implements View.OnClickListener {
    private HashMap viewCache;

    private final void styleMenuItem(TextView view, int icon, int size, boolean tint) {
        view.setBackground(DrawableBuilderKt.createPressedRippleWithDefaults(-1, 0, 0, null, 14, null));
        int color = ResourceUtilKt.getColor(R.color.colorPrimary);
        Drawable drawable;

        // If the icon lookup fails, drawable becomes null and the row is shown without a left icon
        // instead of failing onCreate.
        try {
            drawable = ResourceUtilKt.getDrawable(icon);
        } catch (Exception ex) {
            AppHolder.isDebug();
            drawable = null;
        }

        // mutate is only the same reference as drawable, so the tint and alpha set below act on
        // that same drawable object.
        Drawable mutate = drawable;
        if (drawable != null) {
            Drawable drawable2 = drawable;
            if (tint) {
                AndroidUtilsKt.tintColor(drawable2, color);
            }

            // An alpha of 200 out of 255 leaves the icon about 78% opaque, whether tinted or not.
            drawable2.setAlpha(200);
        }

        drawable = mutate;
        if (drawable != null) {
            Drawable drawable2 = drawable;
            // Gives the icon a square bounds of size pixels; onCreate passes 24dp converted by
            // dipToPxRounded.
            drawable2.setBounds(0, 0, size, size);
        }

        Drawable right = ResourceUtilKt.getDrawable(R.drawable.icon_right_arrow);
        // The arrow is shrunk to 80% and tinted the same primary color as the icons, and
        // auto-mirroring flips it in right-to-left layouts.
        AndroidUtilsKt.scaleDrawable(right, 0.8F);
        AndroidUtilsKt.tintColor(right, color);
        right.setAutoMirrored(true);
        // The top and bottom drawables stay null, so only the left icon and right arrow are set.
        AndroidUtilsKt.setDrawables(view, drawable, null, right, null);
        // Every styled row shares this activity as its listener, so each row needs a matching
        // branch in onClick or its clicks do nothing.
        view.setOnClickListener(this);
    }

    private final void sendFeedback() {
        // ACTION_SENDTO with a mailto: uri targets mail apps, and the address comes from the
        // feedback_email string.
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + this.getString(R.string.feedback_email)));
        String feedbackLabel = getString(R.string.feedback);
        Intrinsics.checkNotNullExpressionValue(feedbackLabel, "getString(R.string.feedback)");
        // The subject is the feedback label in square brackets, then the app name directly after
        // it, then " VersionCode:" and the version code.
        intent.putExtra(Intent.EXTRA_SUBJECT, String.valueOf('[') + feedbackLabel + ']' + AndroidUtilsKt.getAppName() + " VersionCode:" + AndroidUtilsKt.getVersionCode());
        AndroidUtilsKt.safeStartActivity(this, intent, true);
    }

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

    public void onClick(View view) {

        // A null view gives -1, which matches no branch, so nothing runs and nothing is logged.
        int viewId = view == null ? -1 : view.getId();
        int res = -1;

        if (viewId == R.id.feedback) {
            sendFeedback();
            res = R.string.feedback;
        }
        else if (viewId == R.id.about) {
            Intent intent = new Intent(this, AboutActivity.class);
            // A failed start of AboutActivity is swallowed, and the click is still logged below.
            try {
                startActivity(intent, null);
            } catch (Exception ex) {
                AppHolder.isDebug();
            }
            res = R.string.about;

        }
        else if (viewId == R.id.user) {
            ProtocolActivity.launcher.openUserAgreement(this);
            res = R.string.user;
        }
        else if (viewId == R.id.privacy) {
            ProtocolActivity.launcher.openPrivacy(this);
            res = R.string.privacy;
        }
        // res stays -1 only when no branch matched; otherwise the click is logged with the text of
        // the row's label resource.
        if (res != -1) {
            AnalyticsHelper.logClick(view, AnalyticsHelper.resolveString(res));
        }

    }

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
        ((BackToolbar) this.findCachedView(ViewIds.toolbar)).setTitle(R.string.settings);


        TextView feedback = (TextView) this.findCachedView(ViewIds.feedback);
        Intrinsics.checkNotNullExpressionValue(feedback, "feedback");
        // All four rows use 24dp icons tinted with the primary color.
        this.styleMenuItem(feedback, R.drawable.ic_rate_333_24dp, AndroidUtilsKt.dipToPxRounded(24), true);


        TextView user = (TextView) this.findCachedView(ViewIds.user);
        Intrinsics.checkNotNullExpressionValue(user, "user");
        this.styleMenuItem(user, R.drawable.ic_user_protocol, AndroidUtilsKt.dipToPxRounded(24), true);

        TextView privacy = (TextView) this.findCachedView(ViewIds.privacy);
        Intrinsics.checkNotNullExpressionValue(privacy, "privacy");
        this.styleMenuItem(privacy, R.drawable.ic_privacy_tip_24, AndroidUtilsKt.dipToPxRounded(24), true);

        TextView about = (TextView) this.findCachedView(ViewIds.about);
        Intrinsics.checkNotNullExpressionValue(about, "about");
        this.styleMenuItem(about, R.drawable.icon_about, AndroidUtilsKt.dipToPxRounded(24), true);
    }
}
