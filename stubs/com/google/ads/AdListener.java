// Stand-in for the ad service's SDK, which can't be had here: only what Main uses.
package com.google.ads;

/** Told what becomes of an ad request and of a shown ad. */
public interface AdListener {
	void onReceiveAd(Ad ad);

	void onFailedToReceiveAd(Ad ad, AdRequest.ErrorCode error);

	void onPresentScreen(Ad ad);

	void onDismissScreen(Ad ad);

	void onLeaveApplication(Ad ad);
}
