/*
 * Turns the lifecycle callbacks of a single ad into analytics events. Load errors, open, reward,
 * revenue and close calls add fields to a shared impressionMap. trackEvent merges that map with
 * fixed ad, network, placement and user fields into a JSON event named "adShow", "adImpression" or
 * "adRewardEarned". The price type is read from the placement attached to unitId, and it decides
 * how revenue, network name, precision and adSource are reported. The map lives across callbacks
 * until an impression, a close or error code -600202 clears it, so the order of the callbacks
 * decides which fields each event carries.
 */
package com.drateno.mas.ad;

import android.text.TextUtils;

import cn.thinkinganalyticsclone.android.crash.NativeHandler;

import com.drateno.mas.Yodo1Mas;
import com.drateno.mas.Yodo1MasLog;
import com.drateno.mas.analytics.Yodo1MasDataAnalytics;
import com.drateno.mas.analytics.model.Yodo1MasAdRequestResultInfo;
import com.drateno.mas.error.Yodo1MasError;
import com.drateno.mas.helper.Yodo1MasHelper;
import com.drateno.mas.helper.model.Yodo1MasNetworkPlacement;
import com.drateno.mas.mediation.Yodo1MasAdapterBase;
import com.drateno.mas.utils.Yodo1MasNetworkNameUtils;
import com.drateno.mas.utils.Yodo1MasSettingConfigUtil;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.HashMap;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class Yodo1MasAdAdapterBase {
    /**
     * Holds the simple name of the runtime subclass, so log lines name the concrete adapter.
     */
    private final String TAG = getClass().getSimpleName();

    public Yodo1MasAdapterBase.AdId unitId;         // 广告id
    public String placement;                        // placement
    public String adSource;                         // 广告加载源
    public String adSourceUnitId;                   // 广告加载源id
    public String advertCode;                       // 广告商简写
    public String adNetworkUnitId;                  // 广告商广告id,（还未加载源id时显示）
    public String sdkVersion;                       // 广告sdk版本
    public String mediationVersion;                 // 聚合sdk版本
    public String adSessionId;                      // 广告会话id
    public Yodo1Mas.AdType adType;
    public String customData;
    public Yodo1MasAdRequestResultInfo adRequestResult;

    public String networkName;
    /**
     * Set by callbackPayRevenue; for non-Mediation types it is derived from the price per
     * thousand.
     */
    public double revenue;
    public String revenuePrecision;
    public String currency = "USD";
    /**
     * Read by getPrice for every price type except Manual.
     */
    public double price;
    /**
     * Refreshed from Yodo1MasDataAnalytics on every trackEvent call, so it reflects the most
     * recent event.
     */
    protected boolean revenueReport;

    /**
     * Fields collected between callbacks; each is copied into the next event and can overwrite a
     * fixed key of the same name.
     */
    protected final HashMap<String, Object> impressionMap = new HashMap<>();

    /**
     * Does nothing here; a subclass can override it to react to auction results.
     */
    public void notifyWin(Double price, String winNetwork) {

    }

    public void notifyLoss(Double price, String winNetwork, int lossReason) {

    }

    /**
     * Empty hook; the no-argument overload below forwards null to it.
     */
    public void callbackLoad(Yodo1MasAdRequestResultInfo adRequestResultInfo) {

    }
    public void callbackLoad() {
        this.callbackLoad(null);
    }

    public void callbackClick() {

    }

    /**
     * Both public overloads end in the private four-argument version; the int code is turned into
     * a String on the way.
     */
    public void callbackError(Yodo1MasError error, String errorCode, String errorMessage) {
        this.callbackError(error, errorCode, errorMessage , null);
    }
    public void callbackError(Yodo1MasError error, int errorCode, String errorMessage) {
        this.callbackError(error,errorCode,errorMessage,null);
    }
    private void callbackError(Yodo1MasError error, String errorCode, String errorMessage, Yodo1MasAdRequestResultInfo adRequestResultInfo) {
        // Both ad sources are reset on every error, before either code check runs.
        adSource = "";
        adSourceUnitId = "";
        // Code -600202 drops the collected fields without sending any event.
        if (error.getCode() == -600202) {
            impressionMap.clear();
            return;
        }

        // Code -600201 records the failure and sends adShow and then adImpression; the impression
        // also clears the map. Any other code sends nothing and keeps the map.
        if (error.getCode() == -600201) {
            // 加载失败
            impressionMap.put("adResult", Yodo1MasDataAnalytics.AdResult.FAIL.name);
            if (!TextUtils.isEmpty(errorCode)) {
                impressionMap.put("adErrorCode", errorCode);
            }
            if (!TextUtils.isEmpty(errorMessage)) {
                impressionMap.put("adErrorMessage", errorMessage);
            }
            trackAdShow();
            trackAdImpression();
        }

    }
    public void callbackError(Yodo1MasError error, int errorCode, String errorMessage, Yodo1MasAdRequestResultInfo adRequestResultInfo) {
        this.callbackError(error,errorCode + "",errorMessage,adRequestResultInfo);
    }

    /**
     * Only marks success in the map; the field goes out with the next event sent.
     */
    public void callbackOpen() {
        impressionMap.put("adResult", Yodo1MasDataAnalytics.AdResult.SUCCESS.name);
    }

    /**
     * Sets adComplete before tracking so the reward event carries it; the map is kept for the
     * later impression.
     */
    public void callbackEarned() {
        impressionMap.put("adComplete", true);
        trackAdRewardEarned();
    }

    public void callbackClose() {
        // adClose has to be in the map before trackAdImpression runs, or the event would lack it.
        impressionMap.put("adClose", true);

        trackAdImpression();
        adSource = "";
        adSourceUnitId = "";
        impressionMap.clear();
    }

    public void callbackPayRevenue() {
        // Example: a Manual placement priced 2.5 gives revenue 2.5 / 1000 = 0.0025. Mediation
        // keeps whatever revenue was already assigned.
        if (getPriceType() != Yodo1MasAdPriceType.Mediation) {
            revenue = (getPrice() / 1000.0);
        }
        String token = Yodo1MasSettingConfigUtil.getToken(Yodo1MasHelper.getInstance().getApplication());
        revenue = decimalNumber(revenue);
        // The rounded revenue and the stored token go to the native handler, and its result is
        // rounded to 8 places again.
        revenue = decimalNumber(NativeHandler.getInstance().yodo1MasBinarcyTokenVerify(token,revenue));
        networkName = getNetworkName();
        revenuePrecision = getRevenuePrecision();
        impressionMap.putAll(adValue().getPropertiesMap());
        trackAdShow();
        // Banner and Native ads send their impression here. Other types send it from callbackClose
        // or a -600201 error.
        if (Yodo1Mas.AdType.Banner == adType || Yodo1Mas.AdType.Native == adType) {
            trackAdImpression();
        }
    }

    /**
     * Rounds half up to 8 decimal places, e.g. 0.123456789 becomes 0.12345679.
     */
    private double decimalNumber(double price) {
        return BigDecimal.valueOf(price).setScale(8, RoundingMode.HALF_UP).doubleValue();
    }

    private void trackEvent(String milestone) {
        // Without an ad type there is no default placement or type name, so the event is skipped
        // and only logged.
        if (adType == null) {
            Yodo1MasLog.d(TAG,"Some unexpected errors have occurred");
            return;
        }

        JSONObject jsonObject = new JSONObject();
        String placementId = adType.getDefaultPlacement();
        // An empty placement, or the literal "default", falls back to the ad type's default
        // placement.
        if (!TextUtils.isEmpty(placement) && !placement.equals("default")) {
            placementId = placement;
        }
        try {
            jsonObject.put("adType", adType.getName());
            jsonObject.put("adNetwork", advertCode);
            jsonObject.put("adNetworkVersion", sdkVersion);
            jsonObject.put("adNetworkName", getNetworkName());
            jsonObject.put("adNetworkUnitId", adNetworkUnitId);
            if (getPriceType() == Yodo1MasAdPriceType.Mediation) {
                // adSource is only reported for Mediation; a null source is sent as an empty
                // string.
                jsonObject.put("adSource", TextUtils.isEmpty(adSource) ? "" : adSource);
            }
            jsonObject.put("adSourceUnitId", adSourceUnitId);

            jsonObject.put("adPlacement", placementId);
            if (!impressionMap.isEmpty()) {
                Set<String> keySet = impressionMap.keySet();
                for (String key : keySet) {
                    jsonObject.put(key, impressionMap.get(key));
                }
            }
            String userId = Yodo1MasHelper.getInstance().getUserIdentifier();
            if (!TextUtils.isEmpty(userId)) {
                jsonObject.put("userIdentifier", userId);
            }

            if (!TextUtils.isEmpty(customData)) {
                jsonObject.put("customData", customData);
            }

            revenueReport = Yodo1MasDataAnalytics.getRevenueReportByAdType(adType);
            jsonObject.put("revenueReport", revenueReport);

            Yodo1MasDataAnalytics.trackEvent(milestone, jsonObject);
        } catch (JSONException e) {
            Yodo1MasLog.e(TAG, "Track adImpression exception: " + e.getMessage());
        }
    }

    public void trackAdShow() {
        trackEvent("adShow");
    }

    public void trackAdImpression() {
        trackEvent("adImpression");
        // Clearing after each impression stops its fields from leaking into the next ad's events.
        impressionMap.clear();
    }

    public void trackAdRewardEarned() {
        trackEvent("adRewardEarned");
    }

    public Yodo1MasAdPriceType getPriceType() {
        Yodo1MasAdPriceType PriceType  = Yodo1MasAdPriceType.None;
        // A missing unitId, or a price_type string that matches none of the four checks below,
        // gives None.
        if (unitId == null) {
            return PriceType;
        }

        // placement-less ids are served through mediation
        if (unitId.object == null) {
            return Yodo1MasAdPriceType.Mediation;
        }

        if (!(unitId.object instanceof Yodo1MasNetworkPlacement)) {
            return Yodo1MasAdPriceType.Mediation;
        }

        Yodo1MasNetworkPlacement networkPlacement = (Yodo1MasNetworkPlacement) unitId.object;
        // The comparisons are exact and case-sensitive, so "Auto" would fall through to None.
        if (networkPlacement.price_type.equals("auto")) {
            return Yodo1MasAdPriceType.Auto;
        }
        if (networkPlacement.price_type.equals("manual")) {
            return Yodo1MasAdPriceType.Manual;
        }
        if (networkPlacement.price_type.equals("bidding")) {
            return Yodo1MasAdPriceType.Bidding;
        }
        if (networkPlacement.price_type.equals("client bidding")) {
            return Yodo1MasAdPriceType.ClientBidding;
        }

        return PriceType;
    }

    public String getNetworkName() {
        // For Mediation the name is derived from adSource again and cached in the field. For other
        // types the stored field is returned as is.
        if (getPriceType() == Yodo1MasAdPriceType.Mediation) {
            networkName = Yodo1MasNetworkNameUtils.getNetworkName(adSource);
        }
        return networkName;
    }

    /**
     * Mediation keeps the stored precision unchanged. The "drateno" advert code always yields an
     * empty precision, whatever the price type.
     */
    public String getRevenuePrecision() {
        // Example: Manual gives "publisher_defined", ClientBidding gives "exact". None leaves the
        // stored value unchanged.
        Yodo1MasAdPriceType PriceType = getPriceType();
        if (PriceType == Yodo1MasAdPriceType.Mediation) {

        } else if (PriceType == Yodo1MasAdPriceType.Manual) {
            revenuePrecision = "publisher_defined";
        } else if (PriceType == Yodo1MasAdPriceType.Bidding || PriceType == Yodo1MasAdPriceType.ClientBidding) {
            revenuePrecision = "exact";
        } else if (PriceType == Yodo1MasAdPriceType.Auto) {
            revenuePrecision = "estimated";
        }
        if (TextUtils.equals(advertCode,"drateno")) {
            revenuePrecision = "";
        }
        return revenuePrecision;
    }

    /**
     * Example: a Manual placement priced 3.0 returns 3.0 even when the price field holds 5.0.
     * Every other type returns the price field.
     */
    public double getPrice() {
        double price = 0;
        if (unitId != null) {
            if (unitId.object != null) {
                if (unitId.object instanceof Yodo1MasNetworkPlacement) {
                    price = (((Yodo1MasNetworkPlacement) unitId.object).price);
                }
            }
        }
        if (getPriceType() != Yodo1MasAdPriceType.Manual) {
            price = this.price;
        }
        return price;
    }

    public boolean isClientBidding() {
        return getPriceType() == Yodo1MasAdPriceType.ClientBidding;
    }

    public boolean isBidder() {
        // Counts as a bidder when it is client bidding, or when it is mediated with advertCode
        // exactly "APPLOVIN".
        return isClientBidding() || (getPriceType() == Yodo1MasAdPriceType.Mediation && TextUtils.equals(advertCode,"APPLOVIN"));
    }

    /**
     * Builds a new value object on each call. Filling it also updates the networkName and
     * revenuePrecision fields as a side effect.
     */
    public Yodo1MasAdValue adValue() {
        Yodo1MasAdValue adValue = new Yodo1MasAdValue();
        adValue.setCurrency(currency);
        adValue.setRevenue(revenue);
        adValue.setRevenuePrecision(getRevenuePrecision());
        adValue.setNetworkName(getNetworkName());
        return adValue;
    }
}
