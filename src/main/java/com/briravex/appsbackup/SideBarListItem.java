/*
 * Draws one sidebar entry that links to an activity class, showing its title in upper case and its
 * body. The entry is highlighted when the activity hosting the adapter is that class. A tap hides
 * the sidebar and starts the linked activity, unless it is the current one.
 */
package com.briravex.appsbackup;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.briravex.utilities.EnhancedArrayAdapter;
import com.briravex.utilities.EnhancedListItem;
import com.briravex.utilities.SideBarEventsCapturer;

public class SideBarListItem extends EnhancedListItem implements View.OnClickListener {
	private final SideBarEventsCapturer iSideBarEventsCapturer;
	private final String iTitle, iBody;
	private final boolean iSelected;
	private final Class<?> iNewActivityClass;
	
	public SideBarListItem(EnhancedArrayAdapter adapter, SideBarEventsCapturer capturer, String title, String body, Class<?> cls) {
		super(adapter);
		iSideBarEventsCapturer = capturer;
		iTitle = title;
		iBody = body;
		// The entry counts as selected when the adapter's context is an instance of exactly cls,
		// compared by class name, so cls must not be null.
		iSelected = iAdapter.getContext().getClass().getName().equals(cls.getName());
		iNewActivityClass = cls;
	}
	
	@Override
	public int getLayout() {
		return R.layout.sidebar_list_item;
	}

	@Override
	public void initializeView(Context context, View view, int position) {
		((TextView) view.findViewById(R.id.title)).setText(iTitle.toUpperCase());
		((TextView) view.findViewById(R.id.body)).setText(iBody);
		view.findViewById(R.id.main_layout).setBackgroundResource(iSelected ? R.drawable.grid_selector_light_gray : R.drawable.grid_selector);
		view.findViewById(R.id.main_layout).setOnClickListener(this);
	}

	@Override
	public void onClick(View view) {
		if (view.getId() == R.id.main_layout) {
			iSideBarEventsCapturer.hide();
			// Tapping the current screen's entry only closes the sidebar.
			if (! iSelected) Main.getInstance().startActivity(iNewActivityClass);
		}
	}
}
