/*
 * Shows a URL in a WebView, with optional accept and cancel buttons that record a boolean
 * preference. The buttons appear only when a preference name extra is given. Each button stores
 * true for accept or false for cancel, may call Main.getInstance().terminate() on cancel, and then
 * finishes. Back and Up step through WebView history first and act as cancel once it is exhausted.
 * The static show overloads build the launching intent.
 */
package com.briravex.appsbackup;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.briravex.utilities.ColorUtilities;
import com.briravex.utilities.StatusBarUtilities;

public class HtmlActivity extends AppCompatActivity implements View.OnClickListener {
	public static final String EXTRA_URL = "url";
	public static final String EXTRA_PREFERENCE_NAME = "preference";
	public static final String EXTRA_ACCEPT_TEXT = "accept-text";
	public static final String EXTRA_CANCEL_TEXT = "cancel-text";
	public static final String EXTRA_TERMINATE_IF_CANCELLED = "terminate-if-cancelled";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.html_activity);
		((WebView) findViewById(R.id.web_view)).setWebViewClient(new WebViewClient(){
			@Override
			public boolean shouldOverrideUrlLoading(WebView view,String url) {
				view.loadUrl(url);
				return false;
			}});
		((WebView) findViewById(R.id.web_view)).loadUrl(getIntent().getStringExtra(EXTRA_URL));
    	findViewById(R.id.accept_button).setOnClickListener(this);
    	((TextView) findViewById(R.id.accept_button)).setText(getIntent().getStringExtra(EXTRA_ACCEPT_TEXT));
    	findViewById(R.id.cancel_button).setOnClickListener(this);
    	((TextView) findViewById(R.id.cancel_button)).setText(getIntent().getStringExtra(EXTRA_CANCEL_TEXT));
    	// Without a preference name there is nothing to record, so the button bar is hidden.
    	findViewById(R.id.buttons).setVisibility(getIntent().hasExtra(EXTRA_PREFERENCE_NAME) ? View.VISIBLE : View.GONE);
    	getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		StatusBarUtilities.setColor(this, ColorUtilities.getColorFromResource(this, R.color.primary));
    	// The result is OK however the screen closes.
    	setResult(RESULT_OK);
		AdsUtilities.setAdsVisibility(this, new AdLoadedListener(this));
	}
	
	@Override
	protected void onDestroy() {
		AdsUtilities.destroyAds(this);
		super.onDestroy();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Finishes at once when Main.getInstance().terminated() is true; otherwise resumes ads.
		if (Main.getInstance().terminated()) finish();
        else AdsUtilities.resumeAds(this);
	}
	
	@Override
	protected void onPause() {
		AdsUtilities.pauseAds(this);
		super.onPause();
	}
	
	@Override
	public void onBackPressed() {
		// Goes back in WebView history when possible; otherwise behaves as the cancel button,
		// recording false.
		if (((WebView) findViewById(R.id.web_view)).canGoBack()) ((WebView) findViewById(R.id.web_view)).goBack();
		else onClick(findViewById(R.id.cancel_button));
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem pOption) {
		switch (pOption.getItemId()) {
		case android.R.id.home:
			if (((WebView) findViewById(R.id.web_view)).canGoBack()) ((WebView) findViewById(R.id.web_view)).goBack();
			else onClick(findViewById(R.id.cancel_button));
			break;
		}
		return true;
	}
	
	@Override
	public void onClick(View pView) {
		// Records true only for the accept button. Cancel, and Back or Up with no WebView history,
		// record false.
		ApplicationPreferences.putBoolean(this,getIntent().getStringExtra(EXTRA_PREFERENCE_NAME),(pView.getId() == R.id.accept_button));
		// Termination happens only for cancel, and only when the caller set
		// EXTRA_TERMINATE_IF_CANCELLED.
		if (getIntent().getBooleanExtra(EXTRA_TERMINATE_IF_CANCELLED, false) && (pView.getId() == R.id.cancel_button)) Main.getInstance().terminate();
		finish();
	}
	
	public static void show(Context pContext,String pUrl,String pPreferenceName,String pAcceptText,String pCancelText,boolean pTerminateIfCancelled) {
		Intent intent = new Intent(pContext,HtmlActivity.class);
		intent.putExtra(EXTRA_URL,pUrl);
		intent.putExtra(EXTRA_PREFERENCE_NAME,pPreferenceName);
		intent.putExtra(EXTRA_ACCEPT_TEXT,pAcceptText);
		intent.putExtra(EXTRA_CANCEL_TEXT,pCancelText);
		intent.putExtra(EXTRA_TERMINATE_IF_CANCELLED,pTerminateIfCancelled);
		// Starting an activity from a non-Activity context requires FLAG_ACTIVITY_NEW_TASK.
		if (!(pContext instanceof Activity)) intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		pContext.startActivity(intent);
	}
	
	/**
	 * Resolves the button label resource ids to strings and delegates to the string form.
	 */
	public static void show(Context pContext, String pUrl, String pPreferenceName, int pAcceptText, int pCancelText,boolean pTerminateIfCancelled) {
		show(pContext, pUrl, pPreferenceName, pContext.getString(pAcceptText), pContext.getString(pCancelText), pTerminateIfCancelled);
	}
	
	public static void show(Context pContext, String pUrl, String pPreferenceName, int pAcceptText, int pCancelText) {
		show(pContext, pUrl, pPreferenceName, pAcceptText, pCancelText, false);
	}
	
	/**
	 * Puts only the URL, so no preference name is present and the button bar stays hidden.
	 */
	public static void show(Context pContext, String pUrl) {
		Intent intent = new Intent(pContext,HtmlActivity.class);
		intent.putExtra(EXTRA_URL,pUrl);
		if (!(pContext instanceof Activity)) intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		pContext.startActivity(intent);
		
	}

	public static void show(Context pContext, String pUrl, String pPreferenceName, String pAcceptText, String pCancelText) {
		show(pContext, pUrl, pPreferenceName, pAcceptText, pCancelText, false);
	}

}
