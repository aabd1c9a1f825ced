/*
 * Base for rows shown by EnhancedArrayAdapter: each item names the layout it inflates and fills
 * its view in initializeView, and it can be hidden so that the adapter skips it. By default an
 * item is visible, enabled, not selectable and not selected.
 */
package com.briravex.utilities;

import android.content.Context;
import android.view.View;

public abstract class EnhancedListItem {
	protected EnhancedArrayAdapter iAdapter;
	private boolean iVisible;
	
	protected EnhancedListItem(EnhancedArrayAdapter adapter) {
		iAdapter = adapter;
		iVisible = true;
	}
	
	protected Context getContext() {
		return iAdapter.getContext();
	}
	
	protected void notifyDataSetChanged() {
		iAdapter.notifyDataSetChanged();
	}
	
	public boolean isVisible() {
		return iVisible;
	}
	
	/**
	 * Does not refresh the adapter; call notifyDataSetChanged afterwards so positions and counts
	 * are read again.
	 */
	public void setVisible(boolean visible) {
		iVisible = visible;
	}

	public abstract int getLayout();
	public boolean isEnabled() { return true; }
	public boolean isSelecteable() { return false; }
	public boolean isSelected() { return false; }
	public void isChanged() {}
	public void initializeView(Context context, View view, int position) {}
}
