/*
 * Shows a web page from a URL inside a dialog, with the theme chosen by platform level. The back
 * key steps back through the WebView's page history and closes the dialog only when there is none.
 */
package com.briravex.dialogs;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.briravex.appsbackup.R;

public class HtmlViewerDialog extends AlertDialog {

	private WebView iWebView;
	
    @SuppressWarnings("deprecation")
	private HtmlViewerDialog(Context context) {
		// Before Lollipop the Holo light dialog theme is used with a transparent window
		// background; later releases use the app's own dialog theme.
		super(context, (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) ? android.R.style.Theme_Holo_Light_Dialog : R.style.AppThemeDialog);
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
	}

    public HtmlViewerDialog(Context context, String url) {
        this(context);
        init(url);
    }
	
    public void init(String url) {
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final View view = inflater.inflate(R.layout.html_viewer, null, false);
        iWebView = (WebView) view.findViewById(R.id.web_view);
        // A WebViewClient keeps link navigation inside this WebView instead of passing it to
        // another app.
        iWebView.setWebViewClient(new WebViewClient());
        iWebView.loadUrl(url);
        setView(view);
    }

    @Override
    public void onBackPressed() {
        if (iWebView.canGoBack()) iWebView.goBack();
        else super.onBackPressed();
    }
}
