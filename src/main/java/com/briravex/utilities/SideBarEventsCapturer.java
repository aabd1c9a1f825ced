/*
 * Keeps the drawer toggle's indicator in step with the drawer and records whether it is open; hide
 * closes all drawers.
 */
package com.briravex.utilities;

import android.app.Activity;
import android.view.View;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.drawerlayout.widget.DrawerLayout;

public class SideBarEventsCapturer extends ActionBarDrawerToggle {
	private boolean iOpened;
	private final DrawerLayout iDrawerLayout;

	public SideBarEventsCapturer(Activity activity, DrawerLayout drawerlayout, int openDrawerContentDescRes, int closeDrawerContentDescRes) {
		super(activity, drawerlayout, openDrawerContentDescRes, closeDrawerContentDescRes);
		iOpened = false; iDrawerLayout = drawerlayout;
	}

	@Override
	public void onDrawerClosed(View view) {
		super.onDrawerClosed(view);
		iOpened = false;
		// Updates the toggle indicator to match the new closed state.
		syncState();
	}

	@Override
	public void onDrawerOpened(View view) {
		super.onDrawerOpened(view);
		iOpened = true;
		syncState();
	}

	/**
	 * Closes every open drawer; iOpened becomes false once onDrawerClosed fires.
	 */
	public void hide() { iDrawerLayout.closeDrawers(); }
	public boolean isOpened() { return iOpened; }
}
