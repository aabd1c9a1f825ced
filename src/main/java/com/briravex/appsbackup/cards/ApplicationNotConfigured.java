/*
 * Queue card with the configuration-not-executed layout; its configure_now button calls the
 * subclass's onShowPreferencesRequired, and QueueListItem decides whether it is visible.
 */
package com.briravex.appsbackup.cards;

import android.app.Activity;
import android.content.Context;
import android.view.View;

import com.briravex.appsbackup.R;
import com.briravex.utilities.EnhancedArrayAdapter;

public abstract class ApplicationNotConfigured extends QueueListItem implements View.OnClickListener {
	public ApplicationNotConfigured(Activity activity, EnhancedArrayAdapter adapter) {
		super(activity, adapter, R.layout.application_configuration_not_executed_message_list_item);
	}
	
	@Override
	public void initializeView(Context context, View view, int position) {
		// The base binding runs first, then the button listener is attached.
		super.initializeView(context, view, position);
		view.findViewById(R.id.configure_now).setOnClickListener(this);
	}
	
	@Override
	public void onClick(View view) {
		if (view.getId() == R.id.configure_now) {
			onShowPreferencesRequired();
		}
	}
	
	/**
	 * Subclasses supply the action for the configure_now button.
	 */
	protected abstract void onShowPreferencesRequired();
}
