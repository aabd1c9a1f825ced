/*
 * Stand-in for the store's in-app billing helper (not the store's code): an owned item. See
 * IabHelper.
 */
package com.android.vending.billing.utilities;

public class Purchase {
	private final String iSku;

	Purchase(String sku) {
		iSku = sku;
	}

	public String getSku() {
		return iSku;
	}

	@Override
	public String toString() {
		return String.format("Purchase: %s", iSku);
	}
}
