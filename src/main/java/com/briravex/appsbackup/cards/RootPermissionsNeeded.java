/*
 * Queue card asking for root access. It shows the text resource passed in, and its
 * got_root_permissions button calls the activity's connect. It is visible only when the preference
 * under the given key (with the given default) is true, root permissions haven't been received, no
 * connection is active or pending, and it sits first in the queue.
 */
package com.briravex.appsbackup.cards;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.briravex.appsbackup.ApplicationPreferences;
import com.briravex.appsbackup.R;
import com.briravex.appsbackup.RootActivity;
import com.briravex.utilities.EnhancedArrayAdapter;

public class RootPermissionsNeeded extends QueueListItem implements View.OnClickListener {
	
	private final RootActivity iActivity;
	private final String iServiceEnabledKey;
	private final boolean iServiceEnabledDefault;
	private final int iTextResourceIfTheyArentRoot;
	
	/**
	 * serviceEnabledKey and serviceEnabledDefault name the preference that must be on for the card
	 * to appear.
	 */
	protected RootPermissionsNeeded(RootActivity activity, EnhancedArrayAdapter adapter, String serviceEnabledKey, boolean serviceEnabledDefault, int textResourceIfTheyArentRoot) {
		super(activity, adapter, R.layout.root_permissions_needed);
		this.iActivity = activity;
		this.iServiceEnabledKey = serviceEnabledKey;
		this.iServiceEnabledDefault = serviceEnabledDefault;
		this.iTextResourceIfTheyArentRoot = textResourceIfTheyArentRoot;
	}
	
	@Override
	public void initializeView(Context context, View view, int position) {
		super.initializeView(context, view, position);
		((TextView) view.findViewById(R.id.text)).setText(this.iTextResourceIfTheyArentRoot);
		view.findViewById(R.id.got_root_permissions).setVisibility(View.VISIBLE);
		view.findViewById(R.id.got_root_permissions).setOnClickListener(this);
	}
	
	@Override
	public void onClick(View view) {
		if (view.getId() == R.id.got_root_permissions) {
			this.iActivity.connect();
		}
	}
	
	/**
	 * True when root permissions have not been received and no connection is active or pending,
	 * which is when the card should show.
	 */
	private boolean areRootPermissionsMissing() {
		return ((! this.iActivity.areRootPermissionsReceived()) && (! this.iActivity.isConnectedOrConnecting()));
	}
	
	@Override
	public boolean isVisible() {
		// All three conditions must hold; with the preference off the card stays hidden even when
		// root is missing.
		return ApplicationPreferences.getBoolean(getContext(), this.iServiceEnabledKey, this.iServiceEnabledDefault) && areRootPermissionsMissing() && super.isVisible();
	}
}
