/*
 * Turns an AdConfig into an ad loader. Only the source "pg" is recognised, and its type string
 * picks the loader: "banner" and "medium" both use the native-express loader and differ only in
 * its boolean argument.
 */
package ad.request;

import com.library.ad.pangle.PangleSplashAdLoader;
import com.library.ad.pangle.PangleNativeExpressAdLoader;
import com.library.ad.pangle.PangleFullScreenVideoAdLoader;

import ads.loader.AdRequest;

public final class AdRequestKt {
    public static final AdRequest<?> toRequest(AdConfig config) {
        String source = config.getSource();
        AdRequest result;
        if (source.equals("pg")) {
            switch (config.getType()) {
                case "banner":
                    result = new PangleNativeExpressAdLoader(config.getUnitId(), false);
                    break;
                case "medium":
                    result = new PangleNativeExpressAdLoader(config.getUnitId(), true);
                    break;
                case "appOpen":
                    result = new PangleSplashAdLoader(config.getUnitId());
                    break;
                case "interstitial":
                    result = new PangleFullScreenVideoAdLoader(config.getUnitId());
                    break;
                // Unknown types return null, as does any source other than "pg", so callers must
                // handle a missing request.
                default:
                    result = null;
                    break;
            }
        } else {
            result = null;
        }
        // Priority and timeout are copied only onto a loader that was actually built.
        if (result != null) {
            result.setPriority(config.getPriority());
            result.setTimeout(config.getTimeout());
        }
        return result;
    }
}
