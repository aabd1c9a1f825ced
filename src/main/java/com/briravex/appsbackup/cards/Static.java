/*
 * List item with a fixed layout whose isEnabled always returns false.
 */
package com.briravex.appsbackup.cards;

import com.briravex.utilities.EnhancedArrayAdapter;
import com.briravex.utilities.EnhancedListItem;

public class Static extends EnhancedListItem {
	
	private final int iLayout;
	
	/**
	 * The layout resource is kept as given and returned unchanged by getLayout.
	 */
	public Static(EnhancedArrayAdapter adapter, int layout) {
		super(adapter);
		this.iLayout = layout;
	}
	
	@Override
	public int getLayout() {
		return this.iLayout;
	}
	
	@Override
	public boolean isEnabled() {
		return false;
	}
}
