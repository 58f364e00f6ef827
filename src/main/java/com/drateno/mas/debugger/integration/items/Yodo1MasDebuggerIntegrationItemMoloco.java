/*
 * Describes the Moloco network for the integration debugger. It reports the adapter class name
 * expected for each mediation platform, plus the SDK's initialization state and version. The
 * constructor looks up the Moloco class by reflection. A missing class gives status Null,
 * isInitialized returning true gives Initialized, and any other result or a failed call gives
 * Uninitialized. The Parcel constructor and CREATOR rebuild the item from a Parcel through the
 * superclass.
 */
package com.drateno.mas.debugger.integration.items;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import java.lang.reflect.Method;

public class Yodo1MasDebuggerIntegrationItemMoloco extends Yodo1MasDebuggerIntegrationItem {

    @Override
    public String adapterNameOfAdMob() {
        return null;
    }

    @Override
    public String adapterNameOfApplovin() {
        return "com.applovin.mediation.adapters.MolocoMediationAdapter";
    }

    @Override
    public String adapterNameOfIronSource() {
        return null;
    }

    @Override
    public String adapterNameOfDrateno() {
        return "com.drateno.mas.mediation.moloco.Yodo1MasMolocoAdapter";
    }

    @Override
    public String getNetworkName() {
        return "Moloco";
    }


    public Yodo1MasDebuggerIntegrationItemMoloco(Context context) {
        super(context);

        Class clazz;
        try {
            clazz = Class.forName("com.moloco.sdk.publisher.Moloco");
        } catch (Exception ignored) {
            clazz = null;
        }

        if (clazz != null) {
            try {
                Method method = clazz.getMethod("isInitialized");
                // isInitialized is called as a static method with a null receiver. A null or false
                // result both map to Uninitialized.
                Boolean result = (Boolean) method.invoke(null);
                if (Boolean.TRUE.equals(result)) {
                    sdkStatus = SdkStatus.Initialized;
                } else {
                    sdkStatus = SdkStatus.Uninitialized;
                }
            } catch (Exception ignored) {
                sdkStatus = SdkStatus.Uninitialized;
            }
        } else {
            sdkStatus = SdkStatus.Null;
        }
        // The version comes from a BuildConfig field through the inherited helper. This call sits
        // outside the probe above, so it runs even when the Moloco class is missing, and a failed
        // status check does not affect it.
        sdkVersion = getSDKVersion("com.moloco.sdk.BuildConfig", "SDK_VERSION_NAME");
    }

    public Yodo1MasDebuggerIntegrationItemMoloco(Parcel in) {
        super(in);
    }

    public static final Parcelable.Creator<Yodo1MasDebuggerIntegrationItemMoloco> CREATOR = new Parcelable.Creator<Yodo1MasDebuggerIntegrationItemMoloco>() {
        @Override
        public Yodo1MasDebuggerIntegrationItemMoloco createFromParcel(Parcel in) {
            return new Yodo1MasDebuggerIntegrationItemMoloco(in);
        }

        @Override
        public Yodo1MasDebuggerIntegrationItemMoloco[] newArray(int size) {
            return new Yodo1MasDebuggerIntegrationItemMoloco[size];
        }
    };
}
