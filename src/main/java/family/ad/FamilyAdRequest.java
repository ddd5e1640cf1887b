package family.ad;

import ads.loader.AdRequest;

/**
 * Serves a house ad keyed by the current app's flag and rendered by FamilyAdView.
 */
public final class FamilyAdRequest extends AdRequest<FamilyAd> {
    private final boolean installedFirst;

    public FamilyAdRequest(boolean installedFirst) {
        super(FamilyAd.loader.currentFlag(), FamilyAdView.class);
        this.installedFirst = installedFirst;
    }

    @Override
    protected boolean isDirectLoad() {
        return false;
    }

    /**
     * Runs synchronously. "No fill" is reported when every configured ad is unresolved or already
     * installed.
     */
    @Override
    protected void doLoad(String[] args) {
        FamilyAd ad = FamilyAd.loader.findInstalledAd(installedFirst);
        if (ad != null) {
            onSuccess("network_success", ad);
        } else {
            onFailure("network_failure", "No fill");
        }
    }
}
