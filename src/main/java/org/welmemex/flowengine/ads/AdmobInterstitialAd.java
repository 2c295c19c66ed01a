/*
 * Wraps a Google Mobile Ads interstitial behind the InterstitialAd interface. The constructor
 * attaches the listener, sets the ad unit id from resources and reads the test device list. loadAd
 * builds a request that registers every test device and starts loading. The listener shows the ad
 * as soon as it loads, and runs the close or failure task, if one was set, when those events fire.
 */
package org.welmemex.flowengine.ads;

import android.app.Activity;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;

import org.welmemex.flowengine.R;
import org.welmemex.flowengine.utils.Task;

public class AdmobInterstitialAd implements InterstitialAd {


    private com.google.android.gms.ads.InterstitialAd mAd;
    private Task mOnClose;
    private Task mOnFailed;

    /**
     * Reads mOnClose and mOnFailed when each event fires, so setting a task after loadAd still
     * works if it is set before that event.
     */
    private AdListener mListener = new AdListener() {
        @Override
        public void onAdFailedToLoad(int i) {
            if (mOnFailed != null) {
                mOnFailed.run();
            }
        }

        @Override
        public void onAdClosed() {
            if (mOnClose != null) {
                mOnClose.run();
            }
        }

        @Override
        public void onAdLoaded() {
            // A successful load always leads straight to show(), so callers need not call showAd.
            super.onAdLoaded();

            // show the ad as soon as it has been loaded
            mAd.show();

        }

        @Override
        public void onAdOpened() {
            super.onAdOpened();

        }
    };

    private String[] mTestDevices;


    public AdmobInterstitialAd(Activity activity) {

        mAd = new com.google.android.gms.ads.InterstitialAd(activity);
        mAd.setAdListener(mListener);
        mAd.setAdUnitId(activity.getString(R.string.admob_unit_id_interstitial_ad));

        mTestDevices = activity.getResources().getStringArray(R.array.test_devices);

    }

    @Override
    public void loadAd() {

        AdRequest.Builder builder = new AdRequest.Builder();
        // Every id from the test_devices resource array is added, and an empty array adds none.
        for (String testDevice : mTestDevices) {
            builder.addTestDevice(testDevice);
        }

        AdRequest adRequest = builder.build();
        mAd.loadAd(adRequest);

    }


    @Override
    public void setOnClose(Task runOnUIThread) {
        mOnClose = runOnUIThread;
    }


    @Override
    public void setOnFailed(Task runOnUIThread) {

        mOnFailed = runOnUIThread;

    }


    @Override
    public void showAd() {
        // Guards against calling show() before loading finishes, in which case nothing happens.
        if (mAd.isLoaded()) {
            mAd.show();
        }
    }

}
