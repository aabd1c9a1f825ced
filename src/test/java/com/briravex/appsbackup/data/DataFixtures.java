package com.briravex.appsbackup.data;


import android.app.Application;
import android.database.Cursor;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.briravex.appsbackup.ApplicationPreferences;
import com.briravex.appsbackup.Database;
import com.briravex.appsbackup.Fixtures;
import com.briravex.appsbackup.R;
import com.briravex.appsbackup.cards.ApplicationListItem;
import com.briravex.utilities.EnhancedListItem;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * What the data backup tests share: a package with a data folder, the data screen once its list
 * has loaded, a row of that list, and one run of the data backup service.
 */
final class DataFixtures {
	private DataFixtures() {}

	static Application app() { return RuntimeEnvironment.getApplication(); }

	static File backupFolder() { return new File(ApplicationPreferences.getAppsDataBackupFolder(app())); }

	/** Installs a package whose data folder holds shared_prefs, databases, files and cache. */
	static File install(String packageName) throws Exception {
		// The data folder sits under this app's own "packages" folder, so tests can write and read
		// it directly.
		File dataDir = new File(app().getDir("packages", 0), packageName);
		Fixtures.write(new File(dataDir, "shared_prefs/prefs.xml"), "<map/>");
		Fixtures.write(new File(dataDir, "databases/db"), "rows");
		Fixtures.write(new File(dataDir, "files/notes/a.txt"), "a");
		// The cache file lets tests check that cache is not copied by default.
		Fixtures.write(new File(dataDir, "cache/c"), "c");
		Fixtures.install(app(), packageName, "1.0", 1, Fixtures.write(new File(app().getDir("apks", 0), packageName + ".apk"), "apk"), dataDir);
		return dataDir;
	}

	static MainActivity open() throws Exception {
		MainActivity screen = Robolectric.buildActivity(MainActivity.class).setup().get();
		// Waits for both conditions, because tests use the list rows and also actions that need
		// root.
		Fixtures.idleUntil(() -> screen.getListView().getAdapter().getCount() > 0 && screen.areRootPermissionsReceived());
		return screen;
	}

	/** The packages of the list's rows, in their order. */
	static List<String> packages(MainActivity screen) {
		List<String> packages = new ArrayList<String>();
		ListAdapter adapter = screen.getListView().getAdapter();
		// Header, footer and other non-app items are skipped.
		for (int i = 0; i < adapter.getCount(); i++) if (adapter.getItem(i) instanceof ApplicationListItem) packages.add(((ApplicationListItem) adapter.getItem(i)).getPackageName());
		return packages;
	}

	/** The view of the first row with the layout (or of the package's row), bound as the list binds it. */
	static View row(MainActivity screen, Object layoutOrPackage) {
		ListView list = screen.getListView();
		ListAdapter adapter = list.getAdapter();
		for (int i = 0; i < adapter.getCount(); i++) {
			EnhancedListItem item = (EnhancedListItem) adapter.getItem(i);
			if (layoutOrPackage.equals(item.getLayout()) || ((item instanceof ApplicationListItem) && layoutOrPackage.equals(((ApplicationListItem) item).getPackageName()))) return adapter.getView(i, null, list);
		}
		return null;
	}

	static String text(View row, int id) {
		View view = row.findViewById(id);
		// Null for a view that isn't visible, so tests can assert that a field is hidden.
		return (view.getVisibility() == View.VISIBLE) ? ((TextView) view).getText().toString() : null;
	}

	/** The package's history rows, oldest first: state, correctly and wrongly copied files, path. */
	static List<String> history(String packageName) {
		List<String> rows = new ArrayList<String>();
		Database database = new Database(app(), false);
		// Columns read: 2 state, 6 and 7 the file counts, 4 the path. Sorting by _id after time
		// keeps rows written in the same millisecond in insertion order. A failed open leaves the
		// cursor null, and the loop's exception becomes an AssertionError.
		try (Cursor cursor = database.open() ? database.Data.get(packageName, "time ASC, _id ASC") : null) {
			for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) rows.add(cursor.getInt(2) + " " + cursor.getInt(6) + " " + cursor.getInt(7) + ((cursor.getString(4) == null) ? "" : " " + cursor.getString(4)));
		} catch (Exception e) {
			throw new AssertionError(e);
		} finally {
			database.close();
		}
		return rows;
	}

	/** Presses the row's checkbox as a finger would. */
	static void check(MainActivity screen, String packageName) {
		View box = row(screen, packageName).findViewById(R.id.checkbox);
		box.setPressed(true);
		box.performClick();
	}
}
