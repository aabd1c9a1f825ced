package com.briravex.appsbackup;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

/**
 * Ads for users who haven't paid: a banner in each screen's ad container, and a full-screen ad
 * before some screens open.
 */
public class AdsUtilities {
	private static ViewGroup getAdContainer(Activity activity) {
		return (ViewGroup) activity.findViewById(R.id.ad_view);
	}

	/**
	 * The banner is always the container's only child, added by setAdsVisibility; an empty
	 * container means no banner yet.
	 */
	private static AdView getAdView(Activity activity) {
		ViewGroup container = getAdContainer(activity);
		return ((container == null) || (container.getChildCount() == 0)) ? null : (AdView) container.getChildAt(0);
	}

	public static void setAdsVisibility(Activity activity, AdListener listener) {
		ViewGroup container = getAdContainer(activity);
		if (container == null) return;
		// Paying removes a banner that is already showing and hides its space.
		if (Main.getInstance().hasPayedFor()) {
			destroyAds(activity);
			container.setVisibility(View.GONE);
		} else if (getAdView(activity) == null) {
			// A banner is made only when the container has none, so calling this on every resume
			// never stacks ads.
			AdView adView = new AdView(activity);
			adView.setAdListener(listener);
			container.addView(adView);
			adView.loadAd(new AdRequest.Builder().build());
		}
	}

	public static void pauseAds(Activity activity) {
		AdView adView = getAdView(activity);
		if (adView != null) adView.pause();
	}

	public static void resumeAds(Activity activity) {
		AdView adView = getAdView(activity);
		if (adView != null) adView.resume();
	}

	public static void destroyAds(Activity activity) {
		AdView adView = getAdView(activity);
		if (adView != null) {
			adView.destroy();
			// Removing the view after destroying it lets a later setAdsVisibility see an empty
			// container and load a new one.
			getAdContainer(activity).removeView(adView);
		}
	}

	public static InterstitialAd loadInterstitialAd(Activity activity) {
		InterstitialAd ad = new InterstitialAd(activity);
		refreshInterstitialAd(activity, ad);
		return ad;
	}

	public static void refreshInterstitialAd(Activity activity, InterstitialAd ad) {
		// An ad that is already loaded is kept, so refreshing often never throws away one ready to
		// show; paid users never load one.
		if (!Main.getInstance().hasPayedFor() && !ad.isLoaded()) ad.loadAd(new AdRequest.Builder().build());
	}

	/**
	 * A loaded ad is shown to a user who hasn't paid, and its closing calls the listener; otherwise
	 * the listener is called at once, so the next screen always opens.
	 */
	public static void showInterstitialAd(Activity activity, InterstitialAd ad, AdListener listener) {
		if (!Main.getInstance().hasPayedFor() && ad.isLoaded()) {
			ad.setAdListener(listener);
			ad.show();
		} else listener.onAdClosed();
	}
}
