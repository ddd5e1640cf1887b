/*
 * An ad request that serves a self-promoted ad for a not-yet-installed app, keyed by the running
 * app's flag and shown by FamilyAdView.
 */
package family.ad;

import ads.loader.AdRequest;

public final class FamilyAdRequest extends AdRequest<FamilyAd> {
    private final boolean shuffled;

    public FamilyAdRequest(boolean shuffled) {
        super(FamilyAd.loader.currentFlag(), FamilyAdView.class);
        this.shuffled = shuffled;
    }

    @Override
    protected boolean isDirectLoad() {
        return false;
    }

    /**
     * The args are ignored, and no uninstalled candidate means "No fill".
     */
    @Override
    protected void doLoad(String[] args) {
        FamilyAd ad = FamilyAd.loader.findUninstalledAd(shuffled);
        if (ad != null) {
            onSuccess("network_success", ad);
        } else {
            onFailure("network_failure", "No fill");
        }
    }
}
