/*
 * Connects the app-open ad singleton to Flutter: a static listener turns each ad event into a
 * named call on a static MethodChannel, and two entry points attach that listener before loading
 * or showing. setMethodChannel must run before any ad event fires, because every callback calls
 * invokeMethod on that field. setListener swaps the listener used by later load calls, since both
 * entry points read the field each time.
 */
package com.valrotro.yodosdk.AppOpen;

import android.app.Activity;
import android.util.Log;

import com.drateno.mas.appopenad.Yodo1MasAppOpenAd;
import com.drateno.mas.appopenad.Yodo1MasAppOpenAdListener;
import com.drateno.mas.error.Yodo1MasError;

import io.flutter.plugin.common.MethodChannel;

public class YodoAppOpenHelper {

    static MethodChannel methodChannel;
    /**
     * Default listener. Loaded and opened events send an empty string, a failed load sends the
     * error JSON text, a failed open sends null, and a close is reported as "close_inter".
     */
    static Yodo1MasAppOpenAdListener yodo1MasAppOpenAdListener = new Yodo1MasAppOpenAdListener() {
        @Override
        public void onAppOpenAdLoaded(Yodo1MasAppOpenAd yodo1MasAppOpenAd) {
            System.out.println("YodoAndroid::AppOpen::Loaded");
            methodChannel.invokeMethod("loaded_appOpen",  "");
        }

        @Override
        public void onAppOpenAdFailedToLoad(Yodo1MasAppOpenAd yodo1MasAppOpenAd, Yodo1MasError yodo1MasError) {
            Log.e("AppOpen::Failed_To_Load", yodo1MasError.getJsonObject().toString());
            System.out.println("YodoAndroid::AppOpen::Failed_To_Load " + yodo1MasError.getJsonObject());
            // The error's JSON is sent as a string so the Dart side receives the failure reason,
            // not just the event.
            methodChannel.invokeMethod("failed_load_appOpen", yodo1MasError.getJsonObject().toString());

        }


        @Override
        public void onAppOpenAdOpened(Yodo1MasAppOpenAd yodo1MasAppOpenAd) {
            System.out.println("YodoAndroid::AppOpen::Open_AppOpen");
            methodChannel.invokeMethod("open_appOpen", "");
        }

        @Override
        public void onAppOpenAdFailedToOpen(Yodo1MasAppOpenAd yodo1MasAppOpenAd, Yodo1MasError yodo1MasError) {
            System.out.println("YodoAndroid::AppOpen::Failed_To_Open");
            Log.e("AppOpen::Failed_To_Open", yodo1MasError.getJsonObject().toString());
            // Here the error detail goes only to the log, and the channel call carries no
            // argument.
            methodChannel.invokeMethod("failed_open_AppOpen", null);

        }

        @Override
        public void onAppOpenAdClosed(Yodo1MasAppOpenAd yodo1MasAppOpenAd) {
            System.out.println("YodoAndroid::appOpen::Close_Inter");
            methodChannel.invokeMethod("close_inter", null);

        }
    };

    public static void setMethodChannel(MethodChannel channel){
        methodChannel = channel;
    }
    public static void setListener(Yodo1MasAppOpenAdListener listener){
        yodo1MasAppOpenAdListener = listener;
    }

    /**
     * Attaches the listener on every call, then shows a cached ad at once if one is loaded, or
     * otherwise asks the singleton to load and then show, both under the "AndroidSdk" placement.
     */
    public static void loadAndShowAppOpen(Activity context){
        Yodo1MasAppOpenAd.getInstance().setAdListener(yodo1MasAppOpenAdListener);
        if (Yodo1MasAppOpenAd.getInstance().isLoaded()){
            Log.d("YodoInter","Ad Is Loaded");
            // Show the appOpen
            Yodo1MasAppOpenAd.getInstance().showAd(context, "AndroidSdk");
        }
        else{
            Log.d("YodoInter","Ad Is NotLoaded");

            Yodo1MasAppOpenAd.getInstance().loadAndShowAd(context, "AndroidSdk");
        }
    }
    /**
     * Loads without showing, so a later loadAndShowAppOpen finds isLoaded true and takes the
     * immediate showAd branch.
     */
    public static void loadOnly(Activity context) {
        Yodo1MasAppOpenAd.getInstance().setAdListener(yodo1MasAppOpenAdListener);

        Yodo1MasAppOpenAd.getInstance().loadAd(context);

    }
}
