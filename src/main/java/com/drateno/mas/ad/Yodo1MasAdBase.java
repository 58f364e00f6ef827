/*
 * Collects the timing and outcome of one ad request and sends them to analytics.
 * initAdRequestTrackData starts a new record stamped with the current time.
 * updateAdRequestTrackData then adds each mediation result and its waterfall entries as they
 * arrive. trackAdRequestV2 closes the record with the elapsed time and a success or failure
 * result, and passes its JSON to Yodo1MasDataAnalytics. Both later methods return at once while
 * the record is null, so init must run first.
 */
package com.drateno.mas.ad;

import com.drateno.mas.Yodo1Mas;
import com.drateno.mas.analytics.Yodo1MasDataAnalytics;
import com.drateno.mas.analytics.model.Yodo1MasAdRequestResultInfo;
import com.drateno.mas.analytics.model.Yodo1MasAdRequestTrackData;
import com.drateno.mas.error.Yodo1MasError;

public class Yodo1MasAdBase {

    private final static String TAG = "Yodo1MasAdBase";

    public Yodo1MasAdRequestTrackData adRequestTrackData;
    public String adSessionId;


    /**
     * Replaces any earlier record, so mediation and waterfall data from a previous request are
     * dropped rather than carried over.
     */
    public void initAdRequestTrackData(Yodo1Mas.AdType adType, String adSessionId) {
        adRequestTrackData = null;
        adRequestTrackData = new Yodo1MasAdRequestTrackData();
        adRequestTrackData.adType = adType;
        adRequestTrackData.startTime = System.currentTimeMillis();
        adRequestTrackData.adSessionId = adSessionId;
    }

    public void trackAdRequestV2(Yodo1MasAdAdapterBase adapter, Yodo1MasError error) {
        if (adRequestTrackData == null) {
            return;
        }
        // Measured from the start time set in init: a start at 1000 ms and a track at 3500 ms give
        // 2500. The record is not cleared afterwards, so a second call sends it again with a
        // longer duration.
        adRequestTrackData.adDuration = System.currentTimeMillis() - this.adRequestTrackData.startTime;
        // A non-null adapter counts as success, and its source and mediation fall back to empty
        // strings when it has no request result. Error details are copied only when there is no
        // adapter.
        if (adapter != null) {
            adRequestTrackData.adCurrentMediation = adapter.adRequestResult != null ? adapter.adRequestResult.adCurrentMediation : "";
            adRequestTrackData.adCurrentSource = adapter.adRequestResult != null ? adapter.adRequestResult.adCurrentSource : "";
        } else if (error != null) {
            adRequestTrackData.adErrorCode = error.getCode() + "";
            adRequestTrackData.adErrorMessage = error.getMessage();
        }
        adRequestTrackData.adResult = adapter != null ? Yodo1MasDataAnalytics.AdResult.SUCCESS : Yodo1MasDataAnalytics.AdResult.FAIL;
        Yodo1MasDataAnalytics.trackAdRequestV2(adRequestTrackData.toTrackJson());
    }


    public void updateAdRequestTrackData(Yodo1MasAdRequestResultInfo adRequestResultInfo) {
        if (this.adRequestTrackData == null) {
            return;
        }

        if (adRequestResultInfo == null) {
            return;
        }

        Yodo1MasAdRequestTrackData.Yodo1MasMediationInfo mediationInfo = new Yodo1MasAdRequestTrackData.Yodo1MasMediationInfo(adRequestResultInfo);
        // Results with the same mediation name are merged by adding durations: a stored 300 ms
        // plus a new 200 ms is saved as 500 ms. The new entry's result and unit id replace the old
        // ones.
        if (this.adRequestTrackData.mediationList.containsKey(adRequestResultInfo.mediationName)) {
            Yodo1MasAdRequestTrackData.Yodo1MasMediationInfo trackMediationInfo = this.adRequestTrackData.mediationList.get(adRequestResultInfo.mediationName);
            if (trackMediationInfo != null) {
                mediationInfo.duration = mediationInfo.duration + trackMediationInfo.duration;
            }
        }
        this.adRequestTrackData.mediationList.put(mediationInfo.name, mediationInfo);

        // track waterfall
        if (adRequestResultInfo.waterfallInfoList != null && adRequestResultInfo.waterfallInfoList.size() > 0) {
            // Waterfall entries are only appended, never merged, so repeated calls build up every
            // attempt in arrival order.
            for (Yodo1MasAdRequestResultInfo.Yodo1MasWaterfallInfo waterfallInfo : adRequestResultInfo.waterfallInfoList) {
                this.adRequestTrackData.waterfallList.add(waterfallInfo);
            }
        }
    }

}
