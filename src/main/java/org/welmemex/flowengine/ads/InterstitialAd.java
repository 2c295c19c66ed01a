/*
 * Loads and shows an interstitial ad and reports its closing or load failure through tasks.
 */
package org.welmemex.flowengine.ads;

import org.welmemex.flowengine.utils.Task;

public interface InterstitialAd {

    void loadAd();

    void showAd();

    void setOnClose(Task runOnUIThread);

    void setOnFailed(Task runOnUIThread);

}
