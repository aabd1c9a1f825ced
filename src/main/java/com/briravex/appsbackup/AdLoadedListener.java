package com.briravex.appsbackup;

import android.app.Activity;
import android.view.View;

import com.google.android.gms.ads.AdListener;

/**
 * Shows the screen's ad container once a banner has loaded, and hides it when none does.
 */
public class AdLoadedListener extends AdListener {
	private final Activity iActivity;

	public AdLoadedListener(Activity activity) {
		iActivity = activity;
	}

	private void setVisibility(int visibility) {
		// The container is looked up on every event, so a screen without one is skipped instead of
		// failing.
		View container = iActivity.findViewById(R.id.ad_view);
		if (container != null) container.setVisibility(visibility);
	}

	@Override
	public void onAdLoaded() {
		setVisibility(View.VISIBLE);
	}

	@Override
	public void onAdFailedToLoad(int errorCode) {
		setVisibility(View.GONE);
	}
}
