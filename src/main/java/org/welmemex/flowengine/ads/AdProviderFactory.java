package org.welmemex.flowengine.ads;

import android.app.Activity;

public class AdProviderFactory {

    private String mProvider;

    public AdProviderFactory(String provider) {
        mProvider = provider;
    }

    public InterstitialAd getInterstitialAd(Activity activity) {

        // AdMob is the default provider; any other provider name yields no ad
        if (mProvider == null || mProvider.length() == 0) {
            return new AdmobInterstitialAd(activity);
        }


        // Callers must handle null here, since any non-empty provider name gets no ad.
        return null;
    }

}
