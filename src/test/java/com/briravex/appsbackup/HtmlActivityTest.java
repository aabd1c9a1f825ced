/*
 * Robolectric tests of the HTML page screen. The static show calls only start the activity, so a
 * helper builds it from the app's next started intent. A page tied to a preference shows two
 * buttons, labelled from strings or from resource ids: accepting stores true and finishes, and
 * cancelling stores false and, when the last argument is true, also ends the app. A page without a
 * preference hides its buttons, and pressing back finishes the page without ending the app.
 */
package com.briravex.appsbackup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class HtmlActivityTest {
	private static final String PAGE = "file:///android_asset/changelog.html";
	private final Application app = RuntimeEnvironment.getApplication();

	/**
	 * Each call takes the next started activity from the queue, so it must follow exactly one show
	 * call.
	 */
	private HtmlActivity started() {
		return Robolectric.buildActivity(HtmlActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
	}

	@Test
	public void buttonsStoreTheChoiceAndCancelCanEndTheApp() {
		HtmlActivity.show(app, PAGE, "terms-accepted", "I agree", "No", true);
		HtmlActivity page = started();
		assertEquals(PAGE, shadowOf((WebView) page.findViewById(R.id.web_view)).getLastLoadedUrl());
		Button accept = page.findViewById(R.id.accept_button);
		assertEquals("I agree", accept.getText().toString());
		accept.performClick();
		assertTrue(page.isFinishing());
		assertTrue(ApplicationPreferences.getBoolean(app, "terms-accepted", false));
		assertFalse(Main.getInstance().terminated());

		HtmlActivity.show(app, PAGE, "terms-accepted", R.string.accept_button, R.string.cancel_button, true);
		page = started();
		page.findViewById(R.id.cancel_button).performClick();
		assertTrue(page.isFinishing());
		// The default of true makes this pass only if false was actually stored.
		assertFalse(ApplicationPreferences.getBoolean(app, "terms-accepted", true));
		assertTrue(Main.getInstance().terminated());
	}

	@Test
	public void aPageWithoutPreferenceHasNoButtons() {
		HtmlActivity.show(app, PAGE);
		HtmlActivity page = started();
		assertEquals(PAGE, shadowOf((WebView) page.findViewById(R.id.web_view)).getLastLoadedUrl());
		assertEquals(View.GONE, page.findViewById(R.id.buttons).getVisibility());
		// Without the final flag, leaving the page by back must not end the app.
		HtmlActivity.show(app, PAGE, "terms-accepted", R.string.accept_button, R.string.cancel_button);
		page = started();
		page.onBackPressed();
		assertTrue(page.isFinishing());
		assertFalse(Main.getInstance().terminated());
	}
}
