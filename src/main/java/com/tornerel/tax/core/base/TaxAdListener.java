/*
 * Callback base for ad load, display, video and reward events; every method is empty, so a
 * subclass overrides only the events it cares about.
 */
package com.tornerel.tax.core.base;

import com.tornerel.tax.api.TorneRelAdError;

public class TaxAdListener {
    public void onAdLoaded() {

    }

    public void onAdLoadFailed(TorneRelAdError errorCode) {

    }

    public void onAdImpression() {

    }

    public void onAdClicked() {

    }

    public void onAdClosed() {

    }

    public void onAdVideoStart() {

    }

    public void onAdVideoEnd() {

    }

    public void onAdReward() {

    }

    public void onAdRewardFailed() {

    }
}
