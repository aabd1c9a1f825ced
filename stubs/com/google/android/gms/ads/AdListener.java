/*
 * Stand-in for the ad network's SDK (not its code): the callbacks of an ad. The stand-in network
 * never fills a request, so onAdFailedToLoad is the only callback it makes.
 */
package com.google.android.gms.ads;

public abstract class AdListener {
	public void onAdLoaded() {}
	public void onAdFailedToLoad(int errorCode) {}
	public void onAdClosed() {}
}
