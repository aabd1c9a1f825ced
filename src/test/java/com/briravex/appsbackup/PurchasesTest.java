/*
 * Robolectric tests of the premium gating, sharing and ads on the app's screens. Each test builds
 * real activities, drives their menus and preferences, and checks the dialogs, intents and view
 * state that result. The preferences screen is opened, clicked and read through helpers of
 * PreferencesTest, and the paid flag is set through Fixtures. Only one test marks the app as paid,
 * and the teardown resets that flag after each test.
 */
package com.briravex.appsbackup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class PurchasesTest {
	/**
	 * Robolectric's application for the test, against which preferences and the paid flag are
	 * stored.
	 */
	private final Application app = RuntimeEnvironment.getApplication();

	@After
	public void tearDown() throws Exception {
		// The screens' lists load in the background: none of it may reach the next test.
		Fixtures.settle();
		// Runs after every test, so the paid state set by one test never decides what the next
		// test's screens show.
		Fixtures.setPaid(app, false);
	}

	/**
	 * A dialog counts as the premium offer when its positive button reads buy_button and its
	 * description view shows is_a_pro_feature, both resolved through the dialog's own context.
	 */
	private static void assertPremiumDialog(AlertDialog dialog) {
		assertEquals(dialog.getContext().getString(R.string.buy_button), dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
		assertEquals(dialog.getContext().getString(R.string.is_a_pro_feature), ((android.widget.TextView) dialog.findViewById(R.id.description)).getText().toString());
	}

	@Test
	public void buyingEndsUnpaidAndProFeaturesOfferIt() {
		com.briravex.appsbackup.data.MainActivity data = Robolectric.buildActivity(com.briravex.appsbackup.data.MainActivity.class).setup().get();
		// Lets the work the activity posted to the main thread during setup run before its menu is
		// used.
		shadowOf(Looper.getMainLooper()).idle();
		// clickMenuItem returns true only when the activity handled the item.
		assertTrue(shadowOf(data).clickMenuItem(R.id.buy_it));
		shadowOf(Looper.getMainLooper()).idle();
		// Buying from the data screen's menu leaves the app unpaid under the test runner.
		assertFalse(Main.getInstance().hasPayedFor());

		PreferencesActivity activity = PreferencesTest.open(new Intent(app, PreferencesActivity.class));
		MainPreferencesFragment fragment = PreferencesTest.fragment(activity);
		// The buy preference stays enabled while the app is unpaid.
		assertTrue(fragment.findPreference("buy_it").isEnabled());
		PreferencesTest.click(fragment, "buy_it");
		assertFalse(Main.getInstance().hasPayedFor());
		// For an unpaid user, each of these keys shows the premium offer instead of its own
		// setting.
		for (String key : new String[] { "bypassed-apps", "apps-backup-folders-structure", "purge-older-backups-time", "backup-app-data", "restore-app-data" }) {
			assertPremiumDialog(PreferencesTest.click(fragment, key));
		}
		AlertDialog dialog = PreferencesTest.click(fragment, "apps-backup-enable-support-for-multiple-apk-versions");
		assertPremiumDialog(dialog);
		// The click went to the offer, so the checkbox keeps its unchecked state.
		assertFalse(((CheckBoxPreference) fragment.findPreference("apps-backup-enable-support-for-multiple-apk-versions")).isChecked());
		// Accepting the offer goes through the buy button, and the app is still unpaid afterwards.
		PreferencesTest.accept(dialog);
		assertFalse(Main.getInstance().hasPayedFor());
		com.briravex.appsbackup.apps.MainActivity apps = Robolectric.buildActivity(com.briravex.appsbackup.apps.MainActivity.class).setup().get();
		// Clears the dialogs recorded so far, so the latest dialog is the one the purge menu item
		// shows.
		ShadowDialog.reset();
		shadowOf(apps).clickMenuItem(R.id.purge_older_backups_now);
		assertPremiumDialog((AlertDialog) ShadowDialog.getLatestDialog());
	}

	@Test
	public void sevenTapsOnTheVersionOpenTheRegistrationAfterTheAccountChooser() {
		PreferencesActivity activity = PreferencesTest.open(new Intent(app, PreferencesActivity.class));
		MainPreferencesFragment fragment = PreferencesTest.fragment(activity);
		// Six taps on the version are not enough to request any permission.
		for (int i = 0; i < 6; i++) PreferencesTest.click(fragment, "app_version");
		assertNull(shadowOf(activity).getLastRequestedPermission());
		PreferencesTest.click(fragment, "app_version");
		// The seventh tap asks for GET_ACCOUNTS, the first step before the account chooser.
		assertEquals(Manifest.permission.GET_ACCOUNTS, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);

		shadowOf(app).grantPermissions(Manifest.permission.GET_ACCOUNTS);
		// The test grants the permission, then reports the grant by calling the callback itself
		// with request code 101.
		activity.onRequestPermissionsResult(101, new String[] { Manifest.permission.GET_ACCOUNTS }, new int[] { PackageManager.PERMISSION_GRANTED });
		ShadowActivity.IntentForResult chooser = shadowOf(activity).getNextStartedActivityForResult();
		// The granted permission leads to the account chooser, started for a result with request
		// code 102.
		assertEquals(102, chooser.requestCode);
		// The system makes the chosen account visible to the app and answers the chooser.
		shadowOf(AccountManager.get(app)).addAccount(new Account("user@example.com", "com.google"));
		ShadowDialog.reset();
		// The chooser's answer names the account under KEY_ACCOUNT_NAME, and the registration
		// dialog opens in reply.
		shadowOf(activity).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, "user@example.com"));
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals("user@example.com", ((RegistrationDialog) dialog).getAccount());
		// Register stays disabled until text is entered, is enabled for a four-digit code, and is
		// disabled again when the field is emptied.
		assertFalse(dialog.getButton(DialogInterface.BUTTON_POSITIVE).isEnabled());
		((EditText) dialog.findViewById(R.id.text)).setText("0123");
		assertTrue(dialog.getButton(DialogInterface.BUTTON_POSITIVE).isEnabled());
		((EditText) dialog.findViewById(R.id.text)).setText("");
		assertFalse(dialog.getButton(DialogInterface.BUTTON_POSITIVE).isEnabled());
	}

	@Test
	public void bothScreensShareTheStoreLink() {
		Class<?>[] screens = { com.briravex.appsbackup.apps.MainActivity.class, com.briravex.appsbackup.data.MainActivity.class };
		for (Class<?> screen : screens) {
			// buildActivity needs a Class of an Activity subtype, which asSubclass supplies for
			// each array element.
			Activity activity = Robolectric.buildActivity(screen.asSubclass(Activity.class)).setup().get();
			shadowOf(activity).clickMenuItem(R.id.share_it);
			Intent chooser = shadowOf(activity).getNextStartedActivity();
			assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
			// The share intent travels inside the chooser as its EXTRA_INTENT extra, and the link
			// is its text.
			Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
			assertEquals(ApplicationPreferences.PLAY_STORE_APP_LINK, share.getStringExtra(Intent.EXTRA_TEXT));
		}
	}

	/**
	 * The ad container is always expected to be hidden; its child count tells an unpaid screen,
	 * which holds one unfilled ad view, from a paying one, which holds none.
	 */
	private static int ads(Activity activity) {
		ViewGroup container = activity.findViewById(R.id.ad_view);
		assertEquals(android.view.View.GONE, container.getVisibility());
		return container.getChildCount();
	}

	@Test
	public void adsNeverFillAndNeverBlockTheNextScreen() throws Exception {
		com.briravex.appsbackup.apps.MainActivity apps = Robolectric.buildActivity(com.briravex.appsbackup.apps.MainActivity.class).setup().get();
		com.briravex.appsbackup.data.MainActivity data = Robolectric.buildActivity(com.briravex.appsbackup.data.MainActivity.class).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, ads(apps));
		assertEquals(1, ads(data));
		// The hidden ad view doesn't block the menu: the preferences item still starts
		// PreferencesActivity.
		shadowOf(data).clickMenuItem(R.id.preferences);
		assertEquals(PreferencesActivity.class.getName(), shadowOf(data).getNextStartedActivity().getComponent().getClassName());
		ListView list = data.findViewById(R.id.list);
		// Fails the test if the list never gets an installed-application row.
		assertTrue(Fixtures.idleUntil(() -> position(list) >= 0));
		// A fresh view for that position, made with no view to recycle; clicking its main layout
		// must still open the history.
		list.getAdapter().getView(position(list), null, list).findViewById(R.id.main_layout).performClick();
		assertEquals(HistoryActivity.class.getName(), shadowOf(data).getNextStartedActivity().getComponent().getClassName());
	}

	/**
	 * Index of the first item laid out as an installed application, so header rows are skipped; -1
	 * when there is none.
	 */
	private static int position(ListView list) {
		for (int i = 0; i < list.getAdapter().getCount(); i++) if (((com.briravex.utilities.EnhancedListItem) list.getAdapter().getItem(i)).getLayout() == R.layout.device_installed_application) return i;
		return -1;
	}

	@Test
	public void payingUsersScreensShowNoAds() {
		Fixtures.setPaid(app, true);
		// Lets any change the paid flag posted reach the main thread before the screens are built.
		shadowOf(Looper.getMainLooper()).idle();
		// The preferences screen is checked too, and like the others it must hold no ad view.
		Class<?>[] screens = { com.briravex.appsbackup.apps.MainActivity.class, com.briravex.appsbackup.data.MainActivity.class, PreferencesActivity.class };
		for (Class<?> screen : screens) {
			assertEquals(0, ads(Robolectric.buildActivity(screen.asSubclass(Activity.class)).setup().get()));
		}
	}
}
