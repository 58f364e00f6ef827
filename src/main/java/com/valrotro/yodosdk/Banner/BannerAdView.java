/*
 * Flutter platform view that wraps a banner ad view. The constructor builds the view from the
 * creation parameters, wires its events to a per-instance channel through BannerAdListener, and
 * starts loading at once. Flutter then reads the view through getView, and dispose destroys it.
 */
package com.valrotro.yodosdk.Banner;

import android.app.Activity;
import android.util.Log;
import android.view.View;

import androidx.annotation.Nullable;

import com.drateno.mas.banner.Yodo1MasBannerAdSize;
import com.drateno.mas.banner.Yodo1MasBannerAdView;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.platform.PlatformView;

import java.util.Map;

public class BannerAdView implements PlatformView {

    private final Yodo1MasBannerAdView bannerAdView;

    /**
     * creationParams is dereferenced directly, so callers must pass a map holding a "bannersize"
     * string. A null map throws, and a missing key throws in getBannerSize, because switching on a
     * null String raises NullPointerException.
     */
    public BannerAdView(Activity activity, int id, @Nullable Map<?, ?> creationParams, BinaryMessenger messenger){
        // The channel name includes the view id, so a view with id 3 uses "bannerAd_3" and each
        // banner's events stay separate.
        MethodChannel bannerMethodChannel = new MethodChannel(messenger, "bannerAd_" + id);
        Log.d("p", "BannerAdView: Banner Init=======> " );
        String bannerSizeString = (String) creationParams.get("bannersize");
        bannerAdView = new Yodo1MasBannerAdView(activity);
        bannerAdView.setAdSize(getBannerSize(bannerSizeString));
        bannerAdView.setAdListener(new BannerAdListener(bannerMethodChannel));
        bannerAdView.loadAd();
        Log.d("p", "BannerAdView: Banner Done=======> " );

    }
    @Override
    public View getView() {
        Log.d("p", "BannerAdView: Banner View Get=======> " );

        return bannerAdView;
    }

    @Override
    public void dispose() {
        Log.d("p", "BannerAdView: Banner Destroy=======> " );
        bannerAdView.destroy();
    }
    /**
     * Matches the exact names case-sensitively. Any other string, such as "Leaderboard", falls to
     * the default standard Banner size.
     */
    private Yodo1MasBannerAdSize getBannerSize (String size){
        switch (size){
            case "Banner":
                return  Yodo1MasBannerAdSize.Banner;
            case "IABMediumRectangle":
                return  Yodo1MasBannerAdSize.IABMediumRectangle;
            case "LargeBanner":
                return  Yodo1MasBannerAdSize.LargeBanner;
            case "SmartBanner":
                return  Yodo1MasBannerAdSize.SmartBanner;
            case "AdaptiveBanner":
                return  Yodo1MasBannerAdSize.AdaptiveBanner;
            default:
                return  Yodo1MasBannerAdSize.Banner;


        }
    }
}
