/*
 * Holds the accumulated record of one ad request and turns it into the JSON object that the
 * analytics call receives. The top-level fields describe the request as a whole. mediationList
 * keeps one entry per mediation name, and waterfallList keeps every waterfall attempt in the order
 * it was added. toTrackJson walks both collections into "mediations" and "waterfalls" arrays. The
 * nested Yodo1MasMediationInfo copies the per-mediation fields out of a request result.
 */
package com.drateno.mas.analytics.model;

import android.text.TextUtils;

import com.drateno.mas.Yodo1Mas;
import com.drateno.mas.Yodo1MasLog;
import com.drateno.mas.analytics.Yodo1MasDataAnalytics;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class Yodo1MasAdRequestTrackData {
    private static final String TAG = "Yodo1MasAdRequestTrackData";

    public String adSessionId;
    public long adDuration;
    public Yodo1Mas.AdType adType;
    public Yodo1MasDataAnalytics.AdResult adResult;
    public String adErrorCode;
    public String adErrorMessage;
    public String adCurrentSource;
    public String adCurrentMediation;
    /**
     * Wall-clock milliseconds taken when the record is created; adDuration is later computed as
     * now minus this value.
     */
    public long startTime;

    //mediation track list
    public Map<String, Yodo1MasMediationInfo> mediationList = new HashMap<>();
    //waterfall track list
    public List<Yodo1MasAdRequestResultInfo.Yodo1MasWaterfallInfo> waterfallList = new ArrayList<>();

    /**
     * If any put throws, for example a NullPointerException because adType or adResult is still
     * null, the exception is only logged. The partly filled object is then returned without the
     * keys that come after the failure. String fields left null add no key, since JSONObject.put
     * with a null value stores nothing.
     */
    public JSONObject toTrackJson() {

        JSONObject resultObject = new JSONObject();
        try {
            resultObject.put("adDuration", adDuration);
            resultObject.put("adType", adType.getName());
            resultObject.put("adResult", adResult.name);
            resultObject.put("adErrorCode", adErrorCode);
            resultObject.put("adErrorMessage", adErrorMessage);
            resultObject.put("adCurrentSource", adCurrentSource);
            resultObject.put("adCurrentMediation", adCurrentMediation);
            resultObject.put("adSessionId", adSessionId);

            JSONObject mediationInfoObject;
            // save mediation list
            JSONArray mediationInfoListArray = new JSONArray();

            // The map is a HashMap, so the order of the mediations array does not follow insertion
            // order.
            for (Map.Entry<String, Yodo1MasMediationInfo> entry : mediationList.entrySet()) {
                Yodo1MasMediationInfo trackMediationInfo = entry.getValue();
                mediationInfoObject = new JSONObject();

                mediationInfoObject.put("name", trackMediationInfo.name);
                mediationInfoObject.put("result", trackMediationInfo.adResult);
                // unit_id is written only when it is non-empty, so consumers must treat it as
                // optional.
                if (!TextUtils.isEmpty(trackMediationInfo.unitId)) {
                    mediationInfoObject.put("unit_id", trackMediationInfo.unitId);
                }
                mediationInfoObject.put("duration", trackMediationInfo.duration);
                mediationInfoListArray.put(mediationInfoObject);
            }
            resultObject.put("mediations", mediationInfoListArray);

            // save waterfall list
            JSONArray mediationInfoWaterfallListArray = new JSONArray();
            // The list starts non-null, but the field is public and can be reassigned; a null list
            // simply yields no waterfall entries.
            if (waterfallList != null) {
                for (Yodo1MasAdRequestResultInfo.Yodo1MasWaterfallInfo trackWaterfallInfo : waterfallList) {

                    JSONObject mediationInfoWaterfallObject = new JSONObject();
                    // Each waterfall object repeats the session id of the whole record, not a
                    // value stored in the waterfall entry.
                    mediationInfoWaterfallObject.put("adSessionId", adSessionId);
                    mediationInfoWaterfallObject.put("adNetwork", trackWaterfallInfo.adNetwork);
                    mediationInfoWaterfallObject.put("mediation", trackWaterfallInfo.mediation);
                    mediationInfoWaterfallObject.put("duration", trackWaterfallInfo.duration);
                    mediationInfoWaterfallObject.put("result", trackWaterfallInfo.result);
                    mediationInfoWaterfallObject.put("placement_id", trackWaterfallInfo.placement_id);

                    if (!TextUtils.isEmpty(trackWaterfallInfo.errorCode)) {
                        mediationInfoWaterfallObject.put("errorCode", trackWaterfallInfo.errorCode);
                    }
                    if (!TextUtils.isEmpty(trackWaterfallInfo.errorMessage)) {
                        mediationInfoWaterfallObject.put("errorMessage", trackWaterfallInfo.errorMessage);
                    }
                    mediationInfoWaterfallListArray.put(mediationInfoWaterfallObject);
                }
            }

            // "waterfalls" is left out entirely when there are no entries. "mediations" is always
            // present, even as an empty array.
            if (mediationInfoWaterfallListArray.length() > 0) {
                resultObject.put("waterfalls", mediationInfoWaterfallListArray);
            }


        } catch (Exception ex) {
            Yodo1MasLog.d(TAG, ex.getMessage());
        }
        return resultObject;
    }

    public static class Yodo1MasMediationInfo {
        public String name;
        public String adResult;
        public String unitId;
        public long duration;

        public Yodo1MasMediationInfo() {

        }

        /**
         * A null result leaves every field at its default: null strings and zero duration.
         */
        public Yodo1MasMediationInfo(Yodo1MasAdRequestResultInfo resultInfo) {
            if (resultInfo != null) {
                this.name = resultInfo.mediationName;
                this.adResult = resultInfo.adResult;
                this.unitId = resultInfo.mediationUnitId;
                this.duration = resultInfo.adDuration;
            }
        }
    }
}
