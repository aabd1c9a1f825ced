/*
 * Stand-in for the store's in-app billing helper (not the store's code), which a device's store
 * app serves. Setup succeeds, the inventory holds no purchase and a purchase flow ends unpaid
 * (cancelled); results arrive on the main thread, as the store's would. Only a test's own call to
 * setOwned() puts an item in the inventory.
 */
package com.android.vending.billing.utilities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import java.util.HashSet;
import java.util.Set;

public class IabHelper {
	public interface OnIabSetupFinishedListener {
		void onIabSetupFinished(IabResult result);
	}

	public interface QueryInventoryFinishedListener {
		void onQueryInventoryFinished(IabResult result, Inventory inventory);
	}

	public interface OnIabPurchaseFinishedListener {
		void onIabPurchaseFinished(IabResult result, Purchase purchase);
	}

	private static final Set<String> iOwnedSkus = new HashSet<String>();
	private final Handler iHandler = new Handler(Looper.getMainLooper());
	private boolean iDisposed = false;

	public IabHelper(Context context, String base64PublicKey) {
	}

	/**
	 * For tests only: the store reports this item as owned, or no longer owned, from now on.
	 */
	public static void setOwned(String sku, boolean owned) {
		synchronized (iOwnedSkus) {
			if (owned) iOwnedSkus.add(sku);
			else iOwnedSkus.remove(sku);
		}
	}

	public IabHelper enableDebugLogging(boolean enable) {
		return this;
	}

	private void post(Runnable runnable) {
		iHandler.post(() -> { if (!iDisposed) runnable.run(); });
	}

	public void startSetup(OnIabSetupFinishedListener listener) {
		post(() -> listener.onIabSetupFinished(new IabResult(IabResult.BILLING_RESPONSE_RESULT_OK, "Setup successful")));
	}

	public void queryInventoryAsync(QueryInventoryFinishedListener listener) {
		Inventory inventory;
		synchronized (iOwnedSkus) { inventory = new Inventory(iOwnedSkus); }
		post(() -> listener.onQueryInventoryFinished(new IabResult(IabResult.BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful"), inventory));
	}

	public void launchPurchaseFlow(Activity activity, String sku, int requestCode, OnIabPurchaseFinishedListener listener, String extraData) {
		post(() -> listener.onIabPurchaseFinished(new IabResult(IabResult.BILLING_RESPONSE_RESULT_USER_CANCELED, "Purchase not completed"), null));
	}

	/**
	 * Always false in this stub, which starts no purchase screen; the store's helper returns true
	 * for its own purchase request code.
	 */
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		return false;
	}

	public void dispose() {
		iDisposed = true;
	}
}
