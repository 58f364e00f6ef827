/*
 * Registers a handler on the "yodosdk" channel when attached to the engine and dispatches by
 * method name. initSDK can enable the privacy dialog, initialize the SDK through YodoCoreHelper,
 * set the privacy flags, and preload a reward ad. The load methods ask the matching helper to load
 * and show using the current activity. Activity lifecycle callbacks keep that activity field up to
 * date. Every call gets exactly one reply: the OS release, success(null), an init error, or
 * notImplemented.
 */
package com.valrotro.yodosdk;

import android.app.Activity;
import android.os.Build;

import androidx.annotation.NonNull;

import com.valrotro.yodosdk.AppOpen.YodoAppOpenHelper;
import com.valrotro.yodosdk.Banner.BannerAdFactory;
import com.valrotro.yodosdk.Inter.YodoInterHelper;
import com.valrotro.yodosdk.Reward.YodoRewardHelper;
import com.valrotro.yodosdk.RewardInter.YodoRewardInterHelper;
import com.valrotro.yodosdk.nativead.NativeAdFactory;
import com.drateno.mas.Yodo1Mas;
import com.drateno.mas.helper.model.Yodo1MasAdBuildConfig;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.embedding.engine.plugins.activity.ActivityAware;
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.util.Arrays;
import java.util.HashMap;

/**
 * Flutter plugin that sends ad requests from the "yodosdk" channel to the Drateno MAS helpers. Ad
 * calls use the Activity stored at activity attach.
 */
public class YodosdkPlugin implements ActivityAware, FlutterPlugin {

    /**
     * Null until onAttachedToActivity runs and again after the activity detaches. Ad calls that
     * arrive meanwhile pass null to the helpers.
     */
    private Activity context;
    public static boolean isInit = false;
    private MethodChannel channel;
    private MethodChannel interChannel;
    private MethodChannel rewardChannel;
    private MethodChannel rewardInterChannel;
    private MethodChannel appOpenChannel;

    BannerAdFactory bannerAdFactory;
    NativeAdFactory nativeAdFactory ;


    public YodosdkPlugin() {
        System.out.println("yodo: constudctor");
    }

    @Override
    public void onAttachedToEngine(@NonNull FlutterPluginBinding flutterPluginBinding) {
        System.out.println("yodo: attached");

        channel = new MethodChannel(flutterPluginBinding.getBinaryMessenger(), "yodosdk");
        // The reward channel is handed to YodoRewardHelper during initSDK, so reward events arrive
        // on "rewardChannel" rather than "yodosdk".
        rewardChannel = new MethodChannel(flutterPluginBinding.getBinaryMessenger(), "rewardChannel");
        channel.setMethodCallHandler(new MethodChannel.MethodCallHandler() {
            @Override
            public void onMethodCall(@NonNull MethodCall call, @NonNull MethodChannel.Result result) {
                System.out.println("yodo: call " + call.method);
                if (call.method.equals("initSDK")) {
                    System.out.println("yodo: unutra sam");
                    // Arguments must be a map with "appId" and a boolean "showPrivacyDialog".
                    // These reads sit outside the try, so a missing key or a non-boolean value
                    // throws out of the handler instead of producing an init_error reply.
                    HashMap<?, ?> args = (HashMap<?, ?>) call.arguments;
                    String appId = args.get("appId").toString();
                    boolean showPrivacy = (boolean) args.get("showPrivacyDialog");

                    YodoRewardHelper.setMethodChannel(rewardChannel);
                    try {
                        System.out.println("Init Sdk:===>");
                        // The privacy config is built only when requested, and it is applied
                        // before the SDK init call below.
                        if(showPrivacy){
                            System.out.println("yodo: show privacy true");
                            Yodo1MasAdBuildConfig config = new Yodo1MasAdBuildConfig.Builder()
                                    .enableUserPrivacyDialog(true)
                                    .build();
                            Yodo1Mas.getInstance().setAdBuildConfig(config);
                        }
                        YodoCoreHelper.initYodoSdk(channel,context,appId);
                        // These privacy flags are set after the init call and apply whenever the
                        // init call does not throw.
                        Yodo1Mas.getInstance().setCOPPA(false);
                        Yodo1Mas.getInstance().setGDPR(true);
                        Yodo1Mas.getInstance().setCCPA(false);

                        YodoRewardHelper.loadOnly(context);
                    } catch (Exception e) {
                        System.out.println(e.toString());
                        // Replies with an error and returns, so the shared reply at the end cannot
                        // send a second answer; a Result may be answered only once.
                        result.error("init_error", e.toString(), null);
                        return;
                    }
                }

                // The load branches do not return. Each one falls through to the single reply at
                // the end, and context is null if no activity is attached.
                if (call.method.equals("loadInter")) {
                    YodoInterHelper.loadAndShowInter(context);
                }

                if (call.method.equals("loadReward")) {
                    YodoRewardHelper.loadAndShowReward(context);
                }

                if (call.method.equals("loadInterReward")) {
                    YodoRewardInterHelper.loadAndShowRewardInter(context);
                }
                if (call.method.equals("loadAppOpen")) {
                    YodoAppOpenHelper.loadAndShowAppOpen(context);
                }
                if (call.method.equals("init_success")) {
                    System.out.println("yodo: init success");
                }
                if (call.method.equals("init_error")) {
                    System.out.println("yodo: init error");
                }
                // For example, "loadInter" runs its helper above and then matches the list,
                // replying success(null), while an unknown name such as "foo" gets notImplemented.
                if (call.method.equals("getPlatformVersion")) {
                    result.success("Android " + android.os.Build.VERSION.RELEASE);
                } else if (Arrays.asList("initSDK", "loadInter", "loadReward", "loadInterReward",
                        "loadAppOpen", "init_success", "init_error").contains(call.method)) {
                    result.success(null);
                } else {
                    result.notImplemented();
                }
            }
        });
    }

    @Override
    public void onAttachedToActivity(@NonNull ActivityPluginBinding activityPluginBinding) {
        // Stores the activity that later ad calls use.
        context = activityPluginBinding.getActivity();
        nativeAdFactory.setActivity(context);
        bannerAdFactory.setActivity(context);
    }

    @Override
    public void onDetachedFromActivityForConfigChanges() {
    }

    @Override
    public void onReattachedToActivityForConfigChanges(@NonNull ActivityPluginBinding activityPluginBinding) {
        context = activityPluginBinding.getActivity();
    }

    @Override
    public void onDetachedFromActivity() {
        context = null;
    }

    @Override
    public void onDetachedFromEngine(@NonNull FlutterPluginBinding binding) {
        System.out.println("yodo: detached");
        // Removes the handler, so the channel stops dispatching calls after the engine detaches.
        channel.setMethodCallHandler(null);
    }


}
