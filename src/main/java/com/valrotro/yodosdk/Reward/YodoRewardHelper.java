/*
 * Forwards rewarded-ad lifecycle events, including the earned-reward event, to Dart over a Flutter
 * MethodChannel, and starts loads or shows on the rewarded-ad singleton. Both failure callbacks
 * pass the error's JSON text as the argument; the other events pass an empty string. setListener
 * replaces only the field. The new listener reaches the singleton on the next loadAndShowReward or
 * loadOnly call, since both reattach it before acting.
 */
package com.valrotro.yodosdk.Reward;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.drateno.mas.error.Yodo1MasError;
import com.drateno.mas.reward.Yodo1MasRewardAd;
import com.drateno.mas.reward.Yodo1MasRewardAdListener;

import io.flutter.plugin.common.MethodChannel;

/**
 * Bridges the Drateno MAS rewarded-ad singleton to a Flutter MethodChannel. It has the same setup
 * rules as the interstitial helper: set the channel first, and attach the listener on each call.
 */
public class YodoRewardHelper {

    static MethodChannel methodChannel;

    public static void setMethodChannel(MethodChannel channel) {
        methodChannel = channel;
    }
    /**
     * Default listener, mapping each callback to one fixed event name on the channel.
     */
    static Yodo1MasRewardAdListener yodo1MasRewardAdListener = new Yodo1MasRewardAdListener() {
        @Override
        public void onRewardAdLoaded(Yodo1MasRewardAd yodo1MasRewardAd) {
            System.out.println("YodoAndroid::Reward::Loaded");
            // Only this callback posts to the main looper, so loaded_reward reaches Dart
            // asynchronously. The other callbacks call the channel directly on whichever thread
            // the ad library delivers them.
            new Handler(Looper.getMainLooper()).post(() -> {
                methodChannel.invokeMethod("loaded_reward", "");
            });
        }

        @Override
        public void onRewardAdFailedToLoad(Yodo1MasRewardAd yodo1MasRewardAd, Yodo1MasError yodo1MasError) {
            System.out.println("YodoAndroid::Reward::FailedToLoad");
            // Only the message goes to stdout, while Dart receives the full error JSON on the next
            // line.
            System.out.println(yodo1MasError.getMessage());
            methodChannel.invokeMethod("fail_load_reward",yodo1MasError.getJsonObject().toString());
        }

        @Override
        public void onRewardAdOpened(Yodo1MasRewardAd yodo1MasRewardAd) {
            System.out.println("YodoAndroid::Reward::Opened");
            methodChannel.invokeMethod("open_reward","");
        }

        @Override
        public void onRewardAdFailedToOpen(Yodo1MasRewardAd yodo1MasRewardAd, Yodo1MasError yodo1MasError) {
            System.out.println("YodoAndroid::Reward::FailedToOpen");
            methodChannel.invokeMethod("fail_open_reward",yodo1MasError.getJsonObject().toString());

        }

        @Override
        public void onRewardAdClosed(Yodo1MasRewardAd yodo1MasRewardAd) {
            System.out.println("YodoAndroid::Reward::RewardAdClosed");
            methodChannel.invokeMethod("close_reward","");

        }

        @Override
        public void onRewardAdEarned(Yodo1MasRewardAd yodo1MasRewardAd) {
            System.out.println("YodoAndroid::Reward::Earned");
            // Sent from its own callback, separate from close_reward. A closed ad that never fires
            // this callback produces only close_reward.
            methodChannel.invokeMethod("rewarded_reward","");

        }
    };
    public static void setListener(Yodo1MasRewardAdListener listener) {
        yodo1MasRewardAdListener = listener;
    }
    // Consolidated method to load and show the ad
    public static void loadAndShowReward(Activity activity) {
        Yodo1MasRewardAd.getInstance().setAdListener(yodo1MasRewardAdListener);
        // A cached ad is shown directly; otherwise one call both loads and shows it, passing the
        // same string argument.
        if (Yodo1MasRewardAd.getInstance().isLoaded()) {
            Yodo1MasRewardAd.getInstance().showAd(activity,"AndroidSdk");
        }
        else Yodo1MasRewardAd.getInstance().loadAndShowAd(activity, "AndroidSdk");
    }
    public static  void loadOnly (Activity activity){
        Yodo1MasRewardAd.getInstance().setAdListener(yodo1MasRewardAdListener);
        // Fetches without showing, so a later loadAndShowReward can take the isLoaded branch once
        // this load has completed.
        Yodo1MasRewardAd.getInstance().loadAd(activity);
    }
}
