/*
 * Describes the Maticoo network for the integration debugger. It reports the adapter class name
 * expected for each mediation platform and the live state of the Maticoo SDK. The constructor
 * probes the SDK by reflection, so it works whether or not the SDK is bundled. A missing class
 * gives status Null, isInit returning true gives Initialized, and anything else gives
 * Uninitialized. The Parcel constructor and CREATOR rebuild the item from a Parcel through the
 * superclass.
 */
package com.drateno.mas.debugger.integration.items;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import java.lang.reflect.Method;

public class Yodo1MasDebuggerIntegrationItemMaticoo extends Yodo1MasDebuggerIntegrationItem {

    @Override
    public String adapterNameOfAdMob() {
        return null;
    }

    @Override
    public String adapterNameOfApplovin() {
        return "com.maticoo.sdk.MaticooMediationAdapter";
    }

    @Override
    public String adapterNameOfIronSource() {
        return null;
    }

    @Override
    public String adapterNameOfDrateno() {
        return "com.drateno.mas.mediation.maticoo.Yodo1MasMaticooAdapter";
    }

    @Override
    public String getNetworkName() {
        return "Maticoo";
    }

    public Yodo1MasDebuggerIntegrationItemMaticoo(Context context) {
        super(context);
        Class clazz;
        try {
            clazz = Class.forName("com.maticoo.sdk.core.MaticooAds");
        } catch (Exception ignored) {
            clazz = null;
        }

        if (clazz != null) {
            try {

                Method method = clazz.getMethod("isInit");
                // Both methods are static, so they are invoked with a null receiver. A null
                // Boolean result falls through Boolean.TRUE.equals to Uninitialized.
                Boolean result = (Boolean) method.invoke(null);
                if (Boolean.TRUE.equals(result)) {
                    sdkStatus = SdkStatus.Initialized;
                } else {
                    sdkStatus = SdkStatus.Uninitialized;
                }

                // The version is read inside the same try as the status. If getSDKVersion fails,
                // the status is reset to Uninitialized even when isInit returned true, and
                // sdkVersion keeps its earlier value.
                method = clazz.getMethod("getSDKVersion");
                sdkVersion = (String) method.invoke(null);
            } catch (Exception ignored) {
                sdkStatus = SdkStatus.Uninitialized;
            }
        } else {
            sdkStatus = SdkStatus.Null;
        }
    }

    public Yodo1MasDebuggerIntegrationItemMaticoo(Parcel in) {
        super(in);
    }

    public static final Parcelable.Creator<Yodo1MasDebuggerIntegrationItemMaticoo> CREATOR = new Parcelable.Creator<Yodo1MasDebuggerIntegrationItemMaticoo>() {
        @Override
        public Yodo1MasDebuggerIntegrationItemMaticoo createFromParcel(Parcel in) {
            return new Yodo1MasDebuggerIntegrationItemMaticoo(in);
        }

        @Override
        public Yodo1MasDebuggerIntegrationItemMaticoo[] newArray(int size) {
            return new Yodo1MasDebuggerIntegrationItemMaticoo[size];
        }
    };

}
