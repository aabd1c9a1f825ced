/*
 * A preference row that shows a title, a summary and a delete icon on the right, and reports icon
 * clicks to an optional listener. onCreateView inflates the layout named by getLayoutResource.
 * onBindView fills that layout from the title, summary and enabled state, and registers this
 * object as the icon's click handler. Title and icon IDs come from androidx.media.R and the
 * summary ID from the app's R, so the layout must define all three.
 */
package com.briravex.utilities;

import android.content.Context;
import android.graphics.Color;
import android.preference.Preference;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.media.R;

public class PreferenceWithDeleteImage extends Preference implements View.OnClickListener {
	/**
	 * Starts as null, and icon clicks are ignored until a listener is set.
	 */
	private OnPreferenceDeleteClickListener iOnPreferenceDeleteClickListener;
	
    public PreferenceWithDeleteImage(Context context) {
        super(context);
        iOnPreferenceDeleteClickListener = null;
    }

    public void setOnPreferenceDeleteClickListener(OnPreferenceDeleteClickListener listener) {
    	iOnPreferenceDeleteClickListener = listener;
    }

    @Override
    public void onClick(View view) {
        // Only clicks on the icon while enabled are forwarded, so a disabled row drops them even
        // with a listener set.
        if (isEnabled() && (view.getId() == R.id.icon)) {
        	if (iOnPreferenceDeleteClickListener != null)
        		iOnPreferenceDeleteClickListener.onPreferenceDeleteClick(this);
        }
    }

    @Override
    protected View onCreateView(ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Passing false for attachToRoot means parent only supplies layout parameters, and the
        // preference framework attaches the returned view itself.
        return inflater.inflate(getLayoutResource(), parent, false);
    }

    @Override
    protected void onBindView(View view) {
    	boolean enabled = isEnabled();
    	CharSequence title = getTitle(), summary = getSummary();
        ((TextView) view.findViewById(R.id.title)).setText(title);
        ((TextView) view.findViewById(R.id.title)).setTextColor(enabled ? Color.BLACK : Color.GRAY);
        // GONE rather than INVISIBLE, so a null or empty title takes no space and the summary
        // moves up.
        view.findViewById(R.id.title).setVisibility(((title != null) && (title.length() != 0))?View.VISIBLE:View.GONE);
        ((TextView) view.findViewById(com.briravex.appsbackup.R.id.summary)).setText(summary);
        ((TextView) view.findViewById(com.briravex.appsbackup.R.id.summary)).setTextColor(enabled ? Color.BLACK : Color.GRAY);
        view.findViewById(com.briravex.appsbackup.R.id.summary).setVisibility(((summary != null) && (summary.length() != 0))?View.VISIBLE:View.GONE);
        ((ImageView) view.findViewById(R.id.icon)).setImageResource(enabled ? com.briravex.appsbackup.R.drawable.ic_delete : com.briravex.appsbackup.R.drawable.ic_delete_disabled);
        // Set on every bind, so whichever view is bound sends clicks to this preference.
        view.findViewById(R.id.icon).setOnClickListener(this);
    }

    @Override
    public int getLayoutResource() {
        return com.briravex.appsbackup.R.layout.preference_with_right_icon;
    }
    
    /**
     * The callback receives the preference itself, so one listener can serve several rows and tell
     * them apart.
     */
    public static interface OnPreferenceDeleteClickListener {
    	void onPreferenceDeleteClick(Preference preference);
    }
}
