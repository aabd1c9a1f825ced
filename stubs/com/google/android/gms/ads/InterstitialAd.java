/*
 * Stand-in for the ad network's SDK (not its code): a full-screen ad, which never loads because
 * the stand-in network never fills a request. See AdListener.
 */
package com.google.android.gms.ads;

import android.content.Context;

public class InterstitialAd {
	private AdListener iAdListener;

	public InterstitialAd(Context context) {}

	public void setAdListener(AdListener listener) {
		iAdListener = listener;
	}

	public void loadAd(AdRequest request) {
		request.answer(iAdListener);
	}

	public boolean isLoaded() {
		return false;
	}

	public void show() {}
}
