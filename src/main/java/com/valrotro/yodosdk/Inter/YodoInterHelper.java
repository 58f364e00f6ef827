/*
 * Forwards interstitial ad lifecycle events to Dart over a Flutter MethodChannel, and starts loads
 * or shows on the interstitial singleton. The static channel must be set through setMethodChannel
 * before any ad event arrives, because every callback calls invokeMethod on it. Each load or show
 * call first attaches whatever listener the field holds at that moment. A listener swapped in
 * through setListener therefore only reaches the singleton on the next call.
 */
package com.valrotro.yodosdk.Inter;

import android.app.Activity;
import android.util.Log;

import com.drateno.mas.error.Yodo1MasError;
import com.drateno.mas.interstitial.Yodo1MasInterstitialAd;
import com.drateno.mas.interstitial.Yodo1MasInterstitialAdListener;

import io.flutter.plugin.common.MethodChannel;

/**
 * Bridges the Drateno MAS interstitial singleton to a Flutter MethodChannel. Each listener callback
 * sends a fixed event name to the Dart side.
 */
public class YodoInterHelper {
    static MethodChannel methodChannel;

    public static void setMethodChannel(MethodChannel channel) {
        methodChannel = channel;
    }
    /**
     * Default listener: each callback logs, then sends one fixed event name. Only the load failure
     * passes the error JSON text to Dart. The other events pass an empty string or null.
     */
    static Yodo1MasInterstitialAdListener yodo1MasInterstitialAdListener = new Yodo1MasInterstitialAdListener() {
        @Override
        public void onInterstitialAdLoaded(Yodo1MasInterstitialAd yodo1MasInterstitialAd) {
            System.out.println("YodoAndroid::Inter::Loaded");
            methodChannel.invokeMethod("loaded_inter", "");
        }

        @Override
        public void onInterstitialAdFailedToLoad(Yodo1MasInterstitialAd yodo1MasInterstitialAd, Yodo1MasError error) {
            Log.e("Inter::Failed_To_Load", error.getJsonObject().toString());
            System.out.println("YodoAndroid::Inter::Failed_To_Load "+error.getJsonObject());
            methodChannel.invokeMethod("failed_load_inter",error.getJsonObject().toString());
        }

        @Override
        public void onInterstitialAdOpened(Yodo1MasInterstitialAd yodo1MasInterstitialAd) {
            System.out.println("YodoAndroid::Inter::Open_Inter");
            methodChannel.invokeMethod("open_inter","");
        }

        @Override
        public void onInterstitialAdFailedToOpen(Yodo1MasInterstitialAd yodo1MasInterstitialAd, Yodo1MasError error) {
            System.out.println("YodoAndroid::Inter::Failed_To_Open");
            Log.e("Inter::Failed_To_Open", error.getJsonObject().toString());
            // Dart receives null here, so the error details for a failed open exist only in the
            // Logcat entry above.
            methodChannel.invokeMethod("failed_open_inter",null);
        }

        @Override
        public void onInterstitialAdClosed(Yodo1MasInterstitialAd yodo1MasInterstitialAd) {
            System.out.println("YodoAndroid::Inter::Close_Inter");
            methodChannel.invokeMethod("close_inter",null);
        }
    };
    /**
     * Replaces the field only; the singleton keeps its old listener until loadAndShowInter or
     * loadOnly reattaches it.
     */
    public static void setListener(Yodo1MasInterstitialAdListener listener) {
        yodo1MasInterstitialAdListener = listener;
    }
    // Consolidated method to load and show the ad
    public static void loadAndShowInter(Activity activity) {
        // Reattached on every call so the singleton reports to the listener currently held in the
        // field, including one set after startup.
        Yodo1MasInterstitialAd.getInstance().setAdListener(yodo1MasInterstitialAdListener);
        // A cached ad is shown at once; otherwise the singleton is asked to load and show in one
        // step, with the same string argument.
        if (Yodo1MasInterstitialAd.getInstance().isLoaded()) {
            Log.d("YodoInter","Ad Is Loaded");
            Yodo1MasInterstitialAd.getInstance().showAd(activity,"AndroidSdk");
        }
        else{
            Log.d("YodoInter" ,"Ad Is NotLoaded");
            Yodo1MasInterstitialAd.getInstance().loadAndShowAd(activity, "AndroidSdk");
        }
    }
    public static  void loadOnly (Activity activity){
        Yodo1MasInterstitialAd.getInstance().setAdListener(yodo1MasInterstitialAdListener);
        // Fetches without showing, so a later loadAndShowInter can take the isLoaded branch once
        // this load has completed.
        Yodo1MasInterstitialAd.getInstance().loadAd(activity);
    }
}
