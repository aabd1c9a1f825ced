/*
 * Stand-in for the ad network's SDK (not its code): a request for an ad. See AdListener.
 */
package com.google.android.gms.ads;

import android.os.Handler;
import android.os.Looper;

public class AdRequest {
	public static final int ERROR_CODE_NO_FILL = 3;

	public static class Builder {
		public AdRequest build() {
			return new AdRequest();
		}
	}

	private AdRequest() {}

	/**
	 * The network answers on the main thread, and never with an ad.
	 */
	void answer(AdListener listener) {
		if (listener != null) new Handler(Looper.getMainLooper()).post(() -> listener.onAdFailedToLoad(ERROR_CODE_NO_FILL));
	}
}
