/*
 * Renders a FamilyAd into a container by inflating a fixed layout and filling the cover, title,
 * body, icon and action button. The view is the click listener for all five widgets. A tap on any
 * of them opens the store page for the bound ad and reports a click under this view's key.
 */
package family.ad;

import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import app.lib.ads.FamilyAdLayout;
import app.lib.ads.FamilyAdViews;
import ads.loader.AdEventHandler;
import ads.loader.AdViewBase;

public final class FamilyAdView extends AdViewBase<FamilyAd> implements View.OnClickListener {
    /**
     * Set by bindViews; it stays null until a successful bind, and onClick ignores taps while it
     * is null.
     */
    private FamilyAd ad;

    private void bindViews(ViewGroup container, FamilyAd ad) {
        this.ad = ad;
        ImageView cover = container.findViewById(FamilyAdViews.cover);
        cover.setImageDrawable(ad.getCover());
        cover.setOnClickListener(this);
        TextView title = container.findViewById(FamilyAdViews.title);
        title.setText(ad.getTitle());
        title.setOnClickListener(this);
        TextView body = container.findViewById(FamilyAdViews.body);
        body.setText(ad.getBody());
        body.setOnClickListener(this);
        ImageView icon = container.findViewById(FamilyAdViews.icon);
        icon.setImageDrawable(ad.getIcon());
        icon.setOnClickListener(this);
        Button action = container.findViewById(FamilyAdViews.action);
        action.setText(ad.getAction());
        Integer actionColor = ad.getActionColor();
        // The color is applied only when the button's background is a GradientDrawable; any other
        // background keeps its own color.
        if (actionColor != null) {
            int color = actionColor.intValue();
            Drawable background = action.getBackground();
            GradientDrawable drawable = background instanceof GradientDrawable ? (GradientDrawable) background : null;
            if (drawable != null) {
                drawable.setColor(color);
            }
        }
        action.setOnClickListener(this);
    }

    @Override
    protected boolean isFrameEnabled() {
        return false;
    }

    @Override
    protected boolean bindAdView(ViewGroup adContainer, FamilyAd ad, AdViewBase.FrameConfig config) {
        // Installation is checked again at bind time, so an app installed after loading is not
        // shown. A null container or an installed app returns false, and nothing is inflated.
        if (adContainer != null && !FamilyAdInstalledKt.isInstalled(ad)) {
            View.inflate(adContainer.getContext(), FamilyAdLayout.resId, adContainer);
            bindViews(adContainer, ad);
            return true;
        }
        return false;
    }

    @Override
    public void onClick(View v) {
        FamilyAd ad = this.ad;
        if (ad != null) {
            String packageName = ad.getPackageName();
            if (packageName != null) {
                FamilyAd.loader.openStore(packageName, "");
                AdEventHandler.instance.sendClick(getKey());
            }
        }
    }
}
