/*
 * Places banner ads for the screens and wraps every preload, show and load in
 * AdBlockGuard.runUnlessAdBlocked. preloadAd and loadBanner use the unit id read from AdConfig
 * when the object is initialised. showBanner asks AdConfig for its medium unit on each call and
 * draws it inside the shared frame config, with AdDayClicks receiving its events.
 */
package com.selletra.video.ads

import android.view.ViewGroup
import ad.request.RemoteAdConfig
import ads.loader.AdViewBase.FrameConfig
import com.selletra.video.extension.AdConfig
import com.library.util.ResourceUtilKt

object BannerAdController {
    /** The same object, under the name some callers reach it by. */
    val instance: BannerAdController get() = this

    /**
     * This is read once, when the object is initialised; later calls reuse that value.
     */
    val adUnitId: String = AdConfig.instance.getAdResultInterstitial()
    private val frameConfig = FrameConfig(0, ResourceUtilKt.getColor(ads.AdFrameColor.resId), 0)

    fun preloadAd() {
        AdBlockGuard.runUnlessAdBlocked {
            RemoteAdConfig.preloadAds(adUnitId)
        }
    }

    fun showBanner(adContainer: ViewGroup) {
        AdBlockGuard.runUnlessAdBlocked {
            RemoteAdConfig.showAds(AdConfig.instance.getAdCommonMedium(), adContainer,
                    frameConfig, adEventListener = AdDayClicks)
        }
    }

    fun loadBanner(adContainer: ViewGroup) {
        AdBlockGuard.runUnlessAdBlocked {
            RemoteAdConfig.showAdsFromConfig(adUnitId, adContainer)
        }
    }
}
