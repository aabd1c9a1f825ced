/*
 * Stand-in for the ad network's SDK (not its code): a banner view, which stays empty because the
 * stand-in network never fills a request. See AdListener.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.view.View;

public class AdView extends View {
	private AdListener iAdListener;

	public AdView(Context context) {
		super(context);
	}

	public void setAdListener(AdListener listener) {
		iAdListener = listener;
	}

	public void loadAd(AdRequest request) {
		request.answer(iAdListener);
	}

	public void pause() {}
	public void resume() {}
	public void destroy() {}
}
