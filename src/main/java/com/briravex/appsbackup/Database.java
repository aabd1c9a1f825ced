/*
 * Stores per-package history rows in two SQLite tables and carries databases from older layouts up
 * to the current schema. The app table holds state, time, pathname, processed and purged flags,
 * and optional version name, version number and size. The data table holds state, time, pathname,
 * a processed flag and two file counts. The outer class forwards its base class's create and
 * upgrade callbacks to the two table helpers, App first and then Data. Both helpers reach the
 * shared connection through getDatabase(). Lookups pass values as ? arguments apart from the
 * selection text, and sort by the time column ascending unless a caller gives its own order.
 */
package com.briravex.appsbackup;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.provider.BaseColumns;

import com.briravex.utilities.EnhancedDatabase;
import com.briravex.utilities.LogUtilities;

/**
 * The helpers are exposed as the App and Data fields, so callers write database.App.add(...) or
 * database.Data.get(...).
 */
public class Database extends EnhancedDatabase {
	/**
	 * Every upgrade block tests oldVersion below some bound up to 6, so raising this number needs
	 * a matching block in each helper's upgrade method and an updated create statement.
	 */
	private static final int DATABASE_VERSION = 6;
	public static final String DATABASE_NAME = "data.db";
		
	/**
	 * Each *_ORDER constant is the column's position in the CREATE statement below; keep them in
	 * step if columns are added or reordered.
	 */
	public class AppTable {
		private static final String TABLE_NAME = "app";

		public static final String ROW_ID = BaseColumns._ID;
		public static final int ROW_ID_ORDER = 0;
		public static final String PACKAGE_NAME = "package";
		public static final int PACKAGE_NAME_ORDER = 1;
		public static final String STATE = "state";
		public static final int STATE_ORDER = 2;
		public static final String WHEN = "time";
		public static final int WHEN_ORDER = 3;
		public static final String PATHNAME = "pathname";
		public static final int PATHNAME_ORDER = 4;
		public static final String PROCESSED = "processed";
		public static final int PROCESSED_ORDER = 5;
		public static final String PURGED = "purged";
		public static final int PURGED_ORDER = 6;
		public static final String VERSION_NAME = "version_name";
		public static final int VERSION_NAME_ORDER = 7;
		public static final String VERSION_NUMBER = "version_number";
		public static final int VERSION_NUMBER_ORDER = 8;
		public static final String SIZE = "size";
		public static final int SIZE_ORDER = 9;
		
		private void onCreatingDatabase(SQLiteDatabase db) {
			// VERSION_NUMBER and SIZE default to -1, which the add overload treats as absent, so
			// rows added without them read back as -1 rather than null.
			db.execSQL(String.format("CREATE TABLE %s (%s INTEGER PRIMARY KEY AUTOINCREMENT, %s STRING, %s INTEGER, %s INTEGER, %s STRING, %s INTEGER DEFAULT 0, %s INTEGER DEFAULT 0, %s STRING, %s INTEGER DEFAULT -1, %s INTEGER DEFAULT -1)", TABLE_NAME, ROW_ID, PACKAGE_NAME, STATE, WHEN, PATHNAME, PROCESSED, PURGED, VERSION_NAME, VERSION_NUMBER, SIZE));
		}
		
		/**
		 * Blocks are cumulative: a version 1 database runs all five in order, and each block
		 * relies on table names or columns left by the ones before it.
		 */
		private void onUpgradingDatabase(SQLiteDatabase db, int oldVersion, int newVersion) {
			if (oldVersion < 2) {
				// The old states 1 to 4 are moved from the top down to 11 to 14, and only then is
				// 0 moved to 1, so former 1 rows are already 11 and are not merged with former 0
				// rows. No target value here equals any source value.
				db.execSQL(String.format("UPDATE summaries SET %s = 14 WHERE %s = 4", STATE, STATE));
				db.execSQL(String.format("UPDATE packages SET %s = 14 WHERE %s = 4", STATE, STATE));
				db.execSQL(String.format("UPDATE summaries SET %s = 13 WHERE %s = 3", STATE, STATE));
				db.execSQL(String.format("UPDATE packages SET %s = 13 WHERE %s = 3", STATE, STATE));
				db.execSQL(String.format("UPDATE summaries SET %s = 12 WHERE %s = 2", STATE, STATE));
				db.execSQL(String.format("UPDATE packages SET %s = 12 WHERE %s = 2", STATE, STATE));
				db.execSQL(String.format("UPDATE summaries SET %s = 11 WHERE %s = 1", STATE, STATE));
				db.execSQL(String.format("UPDATE packages SET %s = 11 WHERE %s = 1", STATE, STATE));
				db.execSQL(String.format("UPDATE summaries SET %s = 1 WHERE %s = 0", STATE, STATE));
				db.execSQL(String.format("UPDATE packages SET %s = 1 WHERE %s = 0", STATE, STATE));
				db.execSQL(String.format("UPDATE summaries SET %s = 101 WHERE %s = 998", STATE, STATE));
				db.execSQL(String.format("UPDATE packages SET %s = 101 WHERE %s = 998", STATE, STATE));
				db.execSQL(String.format("UPDATE summaries SET %s = 102 WHERE %s = 2000", STATE, STATE));
				db.execSQL(String.format("UPDATE packages SET %s = 102 WHERE %s = 2000", STATE, STATE));
				db.execSQL(String.format("UPDATE summaries SET %s = 201 WHERE %s = 999", STATE, STATE));
				db.execSQL(String.format("UPDATE packages SET %s = 201 WHERE %s = 999", STATE, STATE));
				db.execSQL(String.format("UPDATE summaries SET %s = 202 WHERE %s = 1000", STATE, STATE));
				db.execSQL(String.format("UPDATE packages SET %s = 202 WHERE %s = 1000", STATE, STATE));
				db.execSQL(String.format("UPDATE summaries SET %s = 203 WHERE %s = 2001", STATE, STATE));
				db.execSQL(String.format("UPDATE packages SET %s = 203 WHERE %s = 2001", STATE, STATE));
				// The renames come after the state updates because those statements name the old
				// tables.
				db.execSQL(String.format("ALTER TABLE packages RENAME TO appHistory"));
				db.execSQL(String.format("ALTER TABLE summaries RENAME TO appSummaries"));
			}
			if (oldVersion < 3) {
				// Both old tables gain the version and size columns so that the version 5 step can
				// copy them into the new table.
				db.execSQL(String.format("ALTER TABLE appHistory ADD COLUMN %s STRING", VERSION_NAME));
				db.execSQL(String.format("ALTER TABLE appHistory ADD COLUMN %s INTEGER DEFAULT -1", VERSION_NUMBER));
				db.execSQL(String.format("ALTER TABLE appHistory ADD COLUMN %s INTEGER DEFAULT -1", SIZE));
				db.execSQL(String.format("ALTER TABLE appSummaries ADD COLUMN %s STRING", VERSION_NAME));
				db.execSQL(String.format("ALTER TABLE appSummaries ADD COLUMN %s INTEGER DEFAULT -1", VERSION_NUMBER));
				db.execSQL(String.format("ALTER TABLE appSummaries ADD COLUMN %s INTEGER DEFAULT -1", SIZE));
			}
			if (oldVersion < 4) {
				String[] tables = new String[] { "appHistory", "appSummaries" };
				for (String table : tables) {
					// Shift the lower states first so that no two states are merged
					db.execSQL(String.format("UPDATE %s SET %s = -5 WHERE %s = -4", table, STATE, STATE));
					db.execSQL(String.format("UPDATE %s SET %s = -4 WHERE %s = -3", table, STATE, STATE));
					// This is safe only because -3 rows were moved to -4 on the line above.
					db.execSQL(String.format("UPDATE %s SET %s = -3 WHERE %s = 202", table, STATE, STATE));
					// Rows in state 101 are dropped outright rather than renumbered.
					db.execSQL(String.format("DELETE FROM %s WHERE %s = 101", table, STATE));
					db.execSQL(String.format("UPDATE %s SET %s = 106 WHERE %s = 203", table, STATE, STATE));
				}
			}
			if (oldVersion < 5) {
				// This statement duplicates onCreatingDatabase so that upgraded and fresh
				// databases share one layout, and both must change together.
				db.execSQL(String.format("CREATE TABLE %s (%s INTEGER PRIMARY KEY AUTOINCREMENT, %s STRING, %s INTEGER, %s INTEGER, %s STRING, %s INTEGER DEFAULT 0, %s INTEGER DEFAULT 0, %s STRING, %s INTEGER DEFAULT -1, %s INTEGER DEFAULT -1)", TABLE_NAME, ROW_ID, PACKAGE_NAME, STATE, WHEN, PATHNAME, PROCESSED, PURGED, VERSION_NAME, VERSION_NUMBER, SIZE));
				// Only appHistory rows are copied. appSummaries is dropped below without being
				// copied. The new row ids are assigned afresh, and the purged column keeps its
				// default of 0.
				db.execSQL(String.format("INSERT INTO %s (%s, %s, %s, %s, %s, %s, %s) SELECT %s, %s, %s, %s, %s, %s, %s FROM appHistory", TABLE_NAME, PACKAGE_NAME, STATE, WHEN, PATHNAME, VERSION_NAME, VERSION_NUMBER, SIZE, PACKAGE_NAME, STATE, WHEN, PATHNAME, VERSION_NAME, VERSION_NUMBER, SIZE));
				// Every migrated row is marked processed, so only rows added after the upgrade can
				// come back from get(pkgName, false, ...).
				db.execSQL(String.format("UPDATE %s SET %s = 1", TABLE_NAME, PROCESSED));
				db.execSQL(String.format("DROP TABLE appHistory"));
				db.execSQL(String.format("DROP TABLE appSummaries"));
			}
			if (oldVersion < 6) {
				// This mapping runs against the new app table, which exists for any database at
				// version 5 or above.
				db.execSQL(String.format("UPDATE %s SET %s = 106 WHERE %s = 301", TABLE_NAME, STATE, STATE));
			}
		}
		
		/**
		 * The extras are copied first and the fixed columns are put afterwards, so a same-named
		 * key in extraValues is overwritten. The result is false only when the insert call returns
		 * -1.
		 */
		private boolean add(String pkgName, int state, long when, String pathname, boolean processed, ContentValues extraValues) throws Exception {
			ContentValues values = new ContentValues();
			if (extraValues != null) values.putAll(extraValues);
			values.put(PACKAGE_NAME, pkgName);
			values.put(STATE, state);
			values.put(WHEN, when);
			values.put(PATHNAME, pathname);
			values.put(PROCESSED, processed);
			return getDatabase().add(TABLE_NAME, values) != -1;
		}
		
		public boolean add(String pkgName, int state, long when, String pathname, boolean processed) throws Exception {
			return add(pkgName, state, when, pathname, processed, null);
		}
		
		/**
		 * Only known values are stored. For example, versionName null, versionNumber -1 and size
		 * 2048 put SIZE alone, and VERSION_NUMBER keeps its default of -1. When all three are
		 * absent, null is passed and no extras map is built.
		 */
		public boolean add(String pkgName, int state, long when, String pathname, boolean processed, String versionName, int versionNumber, long size) throws Exception {
			ContentValues values = null;
			if ((versionName != null) || (versionNumber >= 0) || (size >= 0)) {
				values = new ContentValues();
				if (versionName != null) values.put(VERSION_NAME, versionName);
				if (versionNumber >= 0) values.put(VERSION_NUMBER, versionNumber);
				if (size >= 0) values.put(SIZE, size);
			}
			return add(pkgName, state, when, pathname, processed, values);
		}
		
		/**
		 * The result is true only when exactly one row changed, so an unknown id gives false.
		 */
		public boolean setProcessed(long id, boolean processed) throws Exception {
			ContentValues values = new ContentValues();
			values.put(PROCESSED, processed ? 1 : 0);
			return getDatabase().update(TABLE_NAME, String.format("%s=?", ROW_ID), new String[] { Long.toString(id) }, values) == 1;
		}
		
		public boolean setPurged(long id, boolean purged) throws Exception {
			ContentValues values = new ContentValues();
			values.put(PURGED, purged ? 1 : 0);
			return getDatabase().update(TABLE_NAME, String.format("%s=?", ROW_ID), new String[] { Long.toString(id) }, values) == 1;
		}
		
		/**
		 * All rows for the package are deleted. The result is true when at least one was removed
		 * and false when none matched.
		 */
		public boolean remove(String pkgName) throws Exception {
			return getDatabase().delete(TABLE_NAME, String.format("%s=?", PACKAGE_NAME), new String[] { pkgName }) > 0;
		}
		
		/**
		 * Success is judged by recounting the rows after the delete, not by the delete's own
		 * result.
		 */
		public boolean clear() throws Exception {
			getDatabase().delete(TABLE_NAME, null, null);
			return count(null) == 0;
		}
		
		/**
		 * When orderBy is null the rows are sorted by time ascending. The selection is passed
		 * through as given, with args filling its ? marks.
		 */
		public Cursor get(String selection,  String[] args, String orderBy) throws Exception {
			return getDatabase().get(TABLE_NAME, null, selection, args, (orderBy == null) ? String.format("%s ASC", WHEN) : orderBy);
		}
		
		public Cursor get(String pkgName, String orderBy) throws Exception {
			// A null pkgName drops the filter, so every row is returned.
			return get((pkgName == null) ? null : String.format("%s=?", PACKAGE_NAME), (pkgName == null) ? null : new String[] { pkgName }, orderBy);
		}

		/**
		 * Flags are stored as 1 or 0, so the argument is the string "1" or "0". A null pkgName
		 * filters on the flag alone, across all packages.
		 */
		public Cursor get(String pkgName, boolean processed, String orderBy) throws Exception {
			return get(
				(pkgName == null) ? String.format("%s=?", PROCESSED) : String.format("%s=? AND %s=?", PACKAGE_NAME, PROCESSED),
				(pkgName == null) ? new String[] { Integer.toString(processed ? 1 : 0) } : new String[] { pkgName, Integer.toString(processed ? 1 : 0) },
				orderBy);
		}

		/**
		 * This filters on the purged flag across all packages.
		 */
		public Cursor get(boolean purged, String orderBy) throws Exception {
			return get(String.format("%s=?", PURGED), new String[] { Integer.toString(purged ? 1 : 0) }, orderBy);
		}
		
		/**
		 * A null pkgName counts the whole table.
		 */
		public int count(String pkgName) throws Exception {
			return getDatabase().count(TABLE_NAME, (pkgName == null) ? null : String.format("%s=?", PACKAGE_NAME), (pkgName == null) ? null : new String[] { pkgName });
		}
		
		/**
		 * The result is true only when the count for this id is exactly 1.
		 */
		public boolean exists(long id) throws Exception {
			return getDatabase().count(TABLE_NAME, String.format("%s=?", ROW_ID), new String[] { Long.toString(id) }) == 1;
		}
	}

	/**
	 * An inner-class instance bound to this Database, which lets its getDatabase() calls reach the
	 * outer object.
	 */
	public final AppTable App = new AppTable();
		
	/**
	 * Mirrors AppTable without the purged, version and size columns, and adds two file counts
	 * instead.
	 */
	public class DataTable {
		private static final String TABLE_NAME = "data";

		public static final String ROW_ID = BaseColumns._ID;
		public static final int ROW_ID_ORDER = 0;
		public static final String PACKAGE_NAME = "package";
		public static final int PACKAGE_NAME_ORDER = 1;
		public static final String STATE = "state";
		public static final int STATE_ORDER = 2;

		public static final String WHEN = "time";
		public static final int WHEN_ORDER = 3;
		public static final String PATHNAME = "pathname";
		public static final int PATHNAME_ORDER = 4;
		public static final String PROCESSED = "processed";
		public static final int PROCESSED_ORDER = 5;
		public static final String CORRECTLY_COPIED_FILES = "correct";
		public static final int CORRECTLY_COPIED_FILES_ORDER = 6;
		public static final String BUGGY_COPIED_FILES = "buggy";
		public static final int BUGGY_COPIED_FILES_ORDER = 7;
		
		private void onCreatingDatabase(SQLiteDatabase db) {
			// The two count columns have no default, so rows added through the four-argument add
			// leave them null.
			db.execSQL(String.format("CREATE TABLE %s (%s INTEGER PRIMARY KEY AUTOINCREMENT, %s STRING, %s INTEGER, %s INTEGER, %s STRING, %s INTEGER DEFAULT 0, %s INTEGER, %s INTEGER)", TABLE_NAME, ROW_ID, PACKAGE_NAME, STATE, WHEN, PATHNAME, PROCESSED, CORRECTLY_COPIED_FILES, BUGGY_COPIED_FILES));
		}
		
		/**
		 * Databases below version 2 get a new, empty table. Versions 2 to 4 have theirs rebuilt
		 * from dataHistory, and dataSummaries is dropped without being copied. Version 5 and above
		 * are left alone.
		 */
		private void onUpgradingDatabase(SQLiteDatabase db, int oldVersion, int newVersion) {
			if (oldVersion < 2) {
				onCreatingDatabase(db);
			} else if (oldVersion < 5) {
				db.execSQL(String.format("CREATE TABLE %s (%s INTEGER PRIMARY KEY AUTOINCREMENT, %s STRING, %s INTEGER, %s INTEGER, %s STRING, %s INTEGER DEFAULT 0, %s INTEGER, %s INTEGER)", TABLE_NAME, ROW_ID, PACKAGE_NAME, STATE, WHEN, PATHNAME, PROCESSED, CORRECTLY_COPIED_FILES, BUGGY_COPIED_FILES));
				// Six columns are copied and processed is set to 1 on the next line, which marks
				// all migrated rows as processed.
				db.execSQL(String.format("INSERT INTO %s (%s, %s, %s, %s, %s, %s) SELECT %s, %s, %s, %s, %s, %s FROM dataHistory", TABLE_NAME, PACKAGE_NAME, STATE, WHEN, PATHNAME, CORRECTLY_COPIED_FILES, BUGGY_COPIED_FILES, PACKAGE_NAME, STATE, WHEN, PATHNAME, CORRECTLY_COPIED_FILES, BUGGY_COPIED_FILES));
				db.execSQL(String.format("UPDATE %s SET %s = 1", TABLE_NAME, PROCESSED));
				db.execSQL(String.format("DROP TABLE dataHistory"));
				db.execSQL(String.format("DROP TABLE dataSummaries"));
			}
		}
		
		/**
		 * PROCESSED is never put here, so new data rows start with the column default of 0.
		 */
		private boolean add(String pkgName, int state, long when, String pathname, ContentValues extraValues) throws Exception {
			ContentValues values = new ContentValues();
			if (extraValues != null) values.putAll(extraValues);
			values.put(PACKAGE_NAME, pkgName);
			values.put(STATE, state);
			values.put(WHEN, when);
			values.put(PATHNAME, pathname);
			return getDatabase().add(TABLE_NAME, values) != -1;
		}
		
		public boolean add(String pkgName, int state, long when, String pathname) throws Exception {
			return add(pkgName, state, when, pathname, null);
		}
		
		public boolean add(String pkgName, int state, long when, String pathname, int correctlyCopiedFiles, int buggyCopiedFiles) throws Exception {
			ContentValues values = new ContentValues();
			values.put(CORRECTLY_COPIED_FILES, correctlyCopiedFiles);
			values.put(BUGGY_COPIED_FILES, buggyCopiedFiles);
			return add(pkgName, state, when, pathname, values);
		}
		
		public boolean setProcessed(long id, boolean processed) throws Exception {
			ContentValues values = new ContentValues();
			values.put(PROCESSED, processed ? 1 : 0);
			return getDatabase().update(TABLE_NAME, String.format("%s=?", ROW_ID), new String[] { Long.toString(id) }, values) == 1;
		}
		
		public boolean remove(String pkgName) throws Exception {
			return getDatabase().delete(TABLE_NAME, String.format("%s=?", PACKAGE_NAME), new String[] { pkgName }) > 0;
		}
		
		public boolean clear() throws Exception {
			getDatabase().delete(TABLE_NAME, null, null);
			return count(null) == 0;
		}
		
		/**
		 * Unlike AppTable, raw selections are private here. Callers filter only by package and the
		 * processed flag.
		 */
		private Cursor get(String selection, String[] args, String orderBy) throws Exception {
			return getDatabase().get(TABLE_NAME, null, selection, args, (orderBy == null) ? String.format("%s ASC", WHEN) : orderBy);
		}
		
		public Cursor get(String pkgName, String orderBy) throws Exception {
			return get((pkgName == null) ? null : String.format("%s=?", PACKAGE_NAME), (pkgName == null) ? null : new String[] { pkgName }, orderBy);
		}

		public Cursor get(String pkgName, boolean processed, String orderBy) throws Exception {
			return get(
				(pkgName == null) ? String.format("%s=?", PROCESSED) : String.format("%s=? AND %s=?", PACKAGE_NAME, PROCESSED),
				(pkgName == null) ? new String[] { Integer.toString(processed ? 1 : 0) } : new String[] { pkgName, Integer.toString(processed ? 1 : 0) },
				orderBy);
		}
		
		public int count(String pkgName) throws Exception {
			return getDatabase().count(TABLE_NAME, (pkgName == null) ? null : String.format("%s=?", PACKAGE_NAME), (pkgName == null) ? null : new String[] { pkgName });
		}
		
		public boolean exists(long id) throws Exception {
			return getDatabase().count(TABLE_NAME, String.format("%s=?", ROW_ID), new String[] { Long.toString(id) }) == 1;
		}
	}
	
	public final DataTable Data = new DataTable();
	
	/**
	 * The file name and schema version are handed to the base class, which decides when the
	 * create, upgrade and downgrade callbacks run. databaseRecyclable is forwarded unchanged.
	 */
	public Database(Context context, boolean databaseRecyclable) {
		super(context, DATABASE_NAME, DATABASE_VERSION, databaseRecyclable);
		LogUtilities.show(this, "Class created");
	}

	@Override
	protected void onCreatingDatabase(SQLiteDatabase db) {
		// Both tables are created on the same connection, app first.
		this.App.onCreatingDatabase(db);
		this.Data.onCreatingDatabase(db);
	}

	@Override
	protected void onUpgradingDatabase(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Both helpers receive the same version pair, and each one applies only the blocks its own
		// table needs.
		this.App.onUpgradingDatabase(db, oldVersion, newVersion);
		this.Data.onUpgradingDatabase(db, oldVersion, newVersion);
	}
	
	@Override
	protected void onDowngradingDatabase(SQLiteDatabase db, int oldVersion, int newVersion) {
		// This override only logs. It makes no schema change, so a database from a newer version
		// keeps its layout.
		LogUtilities.show(this, "Downgrade of the database is not supported!");
	}

	/**
	 * Both inner helpers call this method, so their add, update, delete, count and get calls all
	 * land on this one EnhancedDatabase instance.
	 */
	private Database getDatabase() {
		return this;
	}
}
