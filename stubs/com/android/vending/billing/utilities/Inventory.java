/*
 * Stand-in for the store's in-app billing helper (not the store's code): the items the user owns.
 * See IabHelper.
 */
package com.android.vending.billing.utilities;

import java.util.HashSet;
import java.util.Set;

public class Inventory {
	private final Set<String> iOwnedSkus;

	Inventory(Set<String> ownedSkus) {
		iOwnedSkus = new HashSet<String>(ownedSkus);
	}

	public boolean hasPurchase(String sku) {
		return iOwnedSkus.contains(sku);
	}
}
