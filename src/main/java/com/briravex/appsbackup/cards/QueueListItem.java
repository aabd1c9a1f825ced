/*
 * Base for cards that share one slot at the top of a list: each keeps its own layout and reports
 * itself visible only at adapter position 0.
 */
package com.briravex.appsbackup.cards;

import android.app.Activity;

import com.briravex.utilities.EnhancedArrayAdapter;
import com.briravex.utilities.EnhancedListItem;

public class QueueListItem extends EnhancedListItem {
	
	private final Activity iActivity;
	private final int iLayout;
	
	protected QueueListItem(Activity activity, EnhancedArrayAdapter adapter, int layout) {
		super(adapter);
		this.iActivity = activity;
		this.iLayout = layout;
	}
	
	@Override
	public int getLayout() {
		return this.iLayout;
	}
	
	@Override
	public boolean isVisible() {
		// An item at any other position reports not visible, so only the first queued card can
		// show.
		return this.iAdapter.getItemPosition(this) == 0;
	}
}
