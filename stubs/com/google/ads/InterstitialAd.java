// Stand-in for the ad service's SDK, which can't be had here: it asks nothing over the network,
// answers every request with an ad and shows none.
package com.google.ads;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

/** A full-screen ad, loaded ahead and shown on demand. */
public class InterstitialAd implements Ad {
	private final String adUnitId;
	private AdListener listener;

	public InterstitialAd(Activity activity, String adUnitId) {
		this.adUnitId = adUnitId;
	}

	/** The answer comes later on the main thread, as the service's would. */
	public void loadAd(AdRequest request) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				if (listener != null)
					listener.onReceiveAd(InterstitialAd.this);
			}
		});
	}

	public void setAdListener(AdListener listener) {
		this.listener = listener;
	}

	public void show() {
		// Only logs, where the SDK's show opens the ad over the activity.
		Log.i("InterstitialAd", "stand-in ad shown for " + adUnitId);
	}
}
