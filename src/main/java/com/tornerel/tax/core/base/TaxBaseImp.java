/*
 * Holds one ad unit's data, loader, listener and timing values, and runs a shared check before
 * handing off to a subclass's doLoad. loadAd supplies a default listener and creates or refreshes
 * the loader from adData. It then fails unless the ad info has a non-empty adm.
 */
package com.tornerel.tax.core.base;

import android.text.TextUtils;

import com.tornerel.tax.api.TorneRelAdError;
import com.tornerel.tax.log.LogUtil;

public abstract class TaxBaseImp {
	public static final String TAG = "TaxBaseImp";
	public com.tornerel.tax.core.loader.AdLoader loader;
	public com.tornerel.tax.core.data.AdData adData;
	public com.tornerel.tax.core.data.AdData.AdInfo adInfo;
	public TaxAdListener listener;
	public long expireTime = 0L;
	public long startTime = 0L;
	public String adUnitId;

	public void setLoader(com.tornerel.tax.core.loader.AdLoader loader) {
		this.loader = loader;
	}

	public void setExpireTime(long expireTime) {
		this.expireTime = expireTime;
	}

	public TaxBaseImp(String adUnitId, com.tornerel.tax.core.data.AdData adData) {
		this.adData = adData;
		this.adUnitId = adUnitId;
	}

	public abstract void doLoad();

	public void loadAd() {
		LogUtil.d("tornerel", "loadAd");
		try {
			// A no-op default listener lets the failure calls below run even when setListener was
			// never called.
			if (listener == null) {
				listener = new TaxAdListener();
			}
			if (loader == null) {
				loader = com.tornerel.tax.core.loader.AdLoader.create(adData);
			} else {
				loader.update(adData);
			}
			adInfo = adData.getAdInfo();
			// Missing ad info or an empty adm fails without calling doLoad.
			if (adInfo == null || TextUtils.isEmpty(adInfo.getAdm())) {
				listener.onAdLoadFailed(TorneRelAdError.parseError("adm is null"));
			} else {
				doLoad();
			}
		} catch (Exception e) {
			listener.onAdLoadFailed(TorneRelAdError.parseError("parse error"));
		}
	}

	public void setListener(TaxAdListener listener) {
		this.listener = listener;
	}

	public void onEvent(com.tornerel.tax.core.AdEvent event) {
	}

	public long getExpireTime() {
		return expireTime;
	}

	public void setStartTime(long startTime) {
		this.startTime = startTime;
	}

	public long getStartTime() {
		return startTime;
	}
}
