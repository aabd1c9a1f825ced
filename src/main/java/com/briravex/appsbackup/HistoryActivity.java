/*
 * Lists one package's backup history from the database and keeps the list current while the screen
 * is in front. onCreate reads the package and the history kind from the intent, then reload
 * queries the apps or the data table and wraps each cursor row in an AppsHistoryRow or a
 * DataHistoryRow for the adapter. A receiver is enabled only between onResume and onPause, and it
 * reloads when a status-change broadcast names this package. HistoryRow gives both kinds one
 * layout, with an icon, the state with its date, and optional details. Only apps rows can offer
 * removal, which asks for confirmation and then passes the request to the apps service.
 */
package com.briravex.appsbackup;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.text.format.Formatter;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.briravex.appsbackup.apps.MainService;
import com.briravex.dialogs.ApplicationsSelectionDialog;
import com.briravex.dialogs.ShowMessageDialog;
import com.briravex.utilities.ColorUtilities;
import com.briravex.utilities.DateTimeUtilities;
import com.briravex.utilities.EnhancedArrayAdapter;
import com.briravex.utilities.EnhancedBroadcastReceiver;
import com.briravex.utilities.EnhancedListItem;
import com.briravex.utilities.LogUtilities;
import com.briravex.utilities.StatusBarUtilities;
import com.briravex.utilities.StringUtilities;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * The history of one package, newest first: its apps backup rows ("type" "apps") or its data
 * backup rows ("type" "data"). An apps row whose backup file is still readable can remove it.
 */
public class HistoryActivity extends RootActivity {
	public static final String EXTRA_TYPE = "type";
	public static final String EXTRA_PACKAGE_NAME = "package-name";
	public static final String TYPE_APPS = "apps";

	private String iPackageName;
	private boolean iApps;
	private EnhancedArrayAdapter iAdapter;
	private EnhancedBroadcastReceiver iReceiver;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.history);
		iPackageName = getIntent().getStringExtra(EXTRA_PACKAGE_NAME);
		// Any value other than "apps", including a missing extra, selects the data history.
		iApps = TYPE_APPS.equals(getIntent().getStringExtra(EXTRA_TYPE));
		setTitle(ApplicationsSelectionDialog.getApplicationLabel(this, iPackageName));
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		StatusBarUtilities.setColor(this, ColorUtilities.getColorFromResource(this, R.color.primary));
		((ListView) findViewById(R.id.list)).setAdapter(iAdapter = new EnhancedArrayAdapter(this));
		// Created once here, but it listens only between onResume and onPause, where enable and
		// disable are called.
		iReceiver = new EnhancedBroadcastReceiver(this) {
			@Override
			public void onReceive(Context context, Intent intent) {
				// Broadcasts for other packages are ignored. A match rebuilds the whole list from
				// the database rather than updating one row.
				if (iPackageName.equals(intent.getStringExtra(MainService.EXTRA_PACKAGE_NAME))) reload();
			}
		};
		// Fills the list once at creation, before the receiver is first enabled in onResume.
		reload();
	}

	@Override
	protected void onResume() {
		super.onResume();
		iReceiver.enable(new String[] { MainService.ACTION_PACKAGE_STATUS_CHANGED });
	}

	@Override
	protected void onPause() {
		iReceiver.disable();
		super.onPause();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The up arrow finishes the screen. True is returned for every item, so no further menu
		// handling runs.
		if (item.getItemId() == android.R.id.home) finish();
		return true;
	}

	/**
	 * Builds a fresh row list and then replaces the adapter's content. On an exception the error
	 * is logged and the rows read before it are still shown. When the database can't be opened,
	 * the list becomes empty.
	 */
	private void reload() {
		List<HistoryRow> rows = new ArrayList<HistoryRow>();
		try {
			Database database = new Database(this, false);
			if (database.open()) {
				try {
					// "time DESC" orders the rows newest first.
					Cursor cursor = iApps ? database.App.get(iPackageName, "time DESC") : database.Data.get(iPackageName, "time DESC");
					try {
						// Each row copies its columns in its constructor, so the cursor can be
						// closed right after the loop.
						for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) rows.add(iApps ? new AppsHistoryRow(cursor) : new DataHistoryRow(cursor));
					} finally {
						// The cursor is closed before the database, and both are closed even when
						// building a row throws.
						cursor.close();
					}
				} finally {
					database.close();
				}
			}
		} catch (Exception e) {
			LogUtilities.show(this, e);
		}
		iAdapter.reload(rows);
	}

	/**
	 * Shared binding for one history entry. Subclasses supply the icon, its background, the state
	 * text, the details and the removal behaviour. State and time are read at AppTable column
	 * positions for data rows too, so the data query is assumed to keep those columns at the same
	 * positions.
	 */
	private abstract class HistoryRow extends EnhancedListItem {
		protected final int iState;
		private final String iWhen;

		HistoryRow(Cursor cursor) {
			super(HistoryActivity.this.iAdapter);
			iState = cursor.getInt(Database.AppTable.STATE_ORDER);
			// The time is formatted once per row, in the device's date and time formats.
			iWhen = DateTimeUtilities.getStringDateTime(HistoryActivity.this, cursor.getLong(Database.AppTable.WHEN_ORDER));
		}

		@Override
		public int getLayout() {
			return R.layout.history_row;
		}

		@Override
		public boolean isEnabled() {
			// Rows don't react as list items; only the remove button responds to taps.
			return false;
		}

		protected abstract int getIcon();
		protected abstract int getIconBackground();
		protected abstract String getStateText();
		protected abstract String getDetails();

		protected boolean isRemovable() {
			return false;
		}

		/**
		 * Does nothing by default. It is reached only through the remove button, which is hidden
		 * unless isRemovable is true.
		 */
		protected void remove() {}

		@Override
		public void initializeView(Context context, View view, int position) {
			ImageView icon = (ImageView) view.findViewById(R.id.icon);
			icon.setBackgroundResource(getIconBackground());
			icon.setImageResource(getIcon());
			((TextView) view.findViewById(R.id.state)).setText(getString(R.string.state_and_date, getStateText(), iWhen));
			String details = getDetails();
			((TextView) view.findViewById(R.id.details)).setText(details);
			// Null details hide the line instead of showing an empty one.
			view.findViewById(R.id.details).setVisibility((details == null) ? View.GONE : View.VISIBLE);
			View remove = view.findViewById(R.id.remove);
			remove.setVisibility(isRemovable() ? View.VISIBLE : View.GONE);
			// The listener is set whatever the visibility; a hidden button can't be clicked.
			remove.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					remove();
				}
			});
		}
	}

	/**
	 * One apps backup entry, holding the backup file's path, its version name and number, and its
	 * size from the row.
	 */
	private class AppsHistoryRow extends HistoryRow {
		private final String iPathname, iVersionName;
		private final int iVersionNumber;
		private final long iSize;

		AppsHistoryRow(Cursor cursor) {
			super(cursor);
			iPathname = cursor.getString(Database.AppTable.PATHNAME_ORDER);
			iVersionName = cursor.getString(Database.AppTable.VERSION_NAME_ORDER);
			iVersionNumber = cursor.getInt(Database.AppTable.VERSION_NUMBER_ORDER);
			iSize = cursor.getLong(Database.AppTable.SIZE_ORDER);
		}

		@Override
		protected int getIcon() { return MainService.State.toIcon(iState); }

		@Override
		protected int getIconBackground() { return MainService.State.getIconBackgroundColor(HistoryActivity.this, iState); }

		@Override
		protected String getStateText() { return MainService.State.toString(HistoryActivity.this, iState); }

		@Override
		protected String getDetails() {
			List<String> details = new ArrayList<String>();
			// The version is shown only when a name is present and the number is not negative; a
			// missing part leaves out the whole version.
			if ((iVersionName != null) && (iVersionNumber >= 0)) details.add(getString(R.string.version_name_format, iVersionName, iVersionNumber));
			// A negative size is left out. Otherwise Formatter turns the byte count into a
			// readable size, such as kilobytes or megabytes.
			if (iSize >= 0) details.add(Formatter.formatFileSize(HistoryActivity.this, iSize));
			// With neither part present this returns null, which hides the details line. With
			// both, they are joined by the separator string.
			return details.isEmpty() ? null : StringUtilities.join(details, getString(R.string.strings_middle_separator));
		}

		@Override
		protected boolean isRemovable() {
			// Only states that keep a backup qualify. The file is checked on every call, so a
			// backup deleted elsewhere hides the button the next time the row is bound.
			return MainService.State.isStoringBackup(iState) && (iPathname != null) && new File(iPathname).canRead();
		}

		@Override
		protected void remove() {
			// Removal can't be undone, so it runs only after the user accepts this dialog.
			ShowMessageDialog dialog = new ShowMessageDialog(HistoryActivity.this, getString(R.string.action_cannot_be_undone_confirmation));
			dialog.setTitle(R.string.warning);
			dialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.accept_button), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// The request is recorded first, then the service is started to carry it out.
					// The list itself refreshes only through the status broadcast that the
					// receiver listens for.
					MainService.onBackupRemoveRequested(HistoryActivity.this, iPackageName, iPathname, iVersionName, iVersionNumber);
					MainService.startService(HistoryActivity.this);
				}
			});
			// No listener is given, so cancelling does nothing further.
			dialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.cancel_button), (DialogInterface.OnClickListener) null);
			dialog.show();
		}
	}

	/**
	 * One data backup entry, with the counts of correctly copied and of "buggy" copied files.
	 */
	private class DataHistoryRow extends HistoryRow {
		private final int iCorrectlyCopiedFiles, iBuggyCopiedFiles;

		DataHistoryRow(Cursor cursor) {
			super(cursor);
			// The counts come from DataTable positions, while state and time were read at AppTable
			// positions in the base constructor.
			iCorrectlyCopiedFiles = cursor.getInt(Database.DataTable.CORRECTLY_COPIED_FILES_ORDER);
			iBuggyCopiedFiles = cursor.getInt(Database.DataTable.BUGGY_COPIED_FILES_ORDER);
		}

		@Override
		protected int getIcon() { return com.briravex.appsbackup.data.MainService.State.toIcon(iState); }

		@Override
		protected int getIconBackground() { return com.briravex.appsbackup.data.MainService.State.getIconBackgroundColor(HistoryActivity.this, iState); }

		@Override
		protected String getStateText() { return com.briravex.appsbackup.data.MainService.State.toString(HistoryActivity.this, iState); }

		@Override
		protected String getDetails() {
			// Counts are shown only for states that the data service marks as having significant
			// numbers. For any other state, null hides the details line.
			return com.briravex.appsbackup.data.MainService.State.hasSignificantNumbers(iState) ? com.briravex.appsbackup.data.MainService.State.toString(HistoryActivity.this, iState, iCorrectlyCopiedFiles, iBuggyCopiedFiles) : null;
		}
	}
}
