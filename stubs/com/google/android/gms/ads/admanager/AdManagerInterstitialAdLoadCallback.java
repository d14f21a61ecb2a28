// Stands in for AdManagerInterstitialAdLoadCallback (com.google.android.gms:play-services-ads, not served).
package com.google.android.gms.ads.admanager;

import com.google.android.gms.ads.LoadAdError;

/**
 * Unlike the library's class, this stub has no AdLoadCallback superclass.
 */
public abstract class AdManagerInterstitialAdLoadCallback {
    public void onAdLoaded(AdManagerInterstitialAd interstitialAd) {}

    public void onAdFailedToLoad(LoadAdError loadAdError) {}
}
