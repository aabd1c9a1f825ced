/*
 * Base for SQLite databases on top of SQLiteOpenHelper: subclasses supply the create, upgrade and
 * downgrade steps and use the protected add, update, delete and query helpers, which need open()
 * to have succeeded and, for writes, a database opened for writing. A write that changes rows
 * marks the database as updated; outside a transaction the observers are notified at once, inside
 * one only when it is committed. Notifications are posted to a static Handler that initialize
 * creates and that must exist before any instance is built. Observers sit in one static list, and
 * a change made through one instance notifies observers added through other instances of the same
 * class. A static list of open instances lets acquireLock run a callback only while none is open.
 */
package com.briravex.utilities;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Build;
import android.os.Handler;

import java.util.ArrayList;
import java.util.List;

public abstract class EnhancedDatabase {
	/**
	 * Row id column that update(tableName, rowId, values) matches against.
	 */
	public static final String		ROW_ID = "_id";
	public static final int			ROW_ID_ORDER = 0;
	
	/**
	 * Same value that SQLiteDatabase.insert returns when the insert fails.
	 */
	public static final long		ROW_ID_ERROR = -1;
	
	/**
	 * Forwards the helper's create, upgrade and downgrade callbacks to the abstract methods,
	 * logging each step.
	 */
	private class DatabaseHelper extends SQLiteOpenHelper {
		DatabaseHelper(Context context, String databaseName, int databaseVersion) {
			super(context, databaseName, null, databaseVersion);
		}
		
		@Override
		public void onCreate(SQLiteDatabase db) {
			LogUtilities.show(this, "Creating tables");
			onCreatingDatabase(db);
			LogUtilities.show(this, "Tables created");
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			LogUtilities.show(this, String.format("Upgrading tables from version %d to %d", oldVersion, newVersion));
			onUpgradingDatabase(db, oldVersion, newVersion);
		}
		
		@Override
		public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			LogUtilities.show(this, String.format("Downgrading tables from version %d to %d", oldVersion, newVersion));
			onDowngradingDatabase(db, oldVersion, newVersion);
		}
	}
	
	/**
	 * Pairs an observer with the instance through which it was added, so _callObservers can
	 * compare classes and skip the instance that made the change.
	 */
	private class DatabaseChangedListenerData {
		public final OnDatabaseChangedListener observer;
		public final EnhancedDatabase database;
		
		DatabaseChangedListenerData(OnDatabaseChangedListener observer, EnhancedDatabase database) {
			this.observer = observer;
			this.database = database;
		}
	}
	
	/**
	 * Posted to the static Handler so that observers run on that Handler's thread, not on the
	 * thread that wrote.
	 */
	private class DatabaseNotifier implements Runnable {
		public void run() {
			_callObservers();
		}
	}
	
	private boolean iCanWrite;
	private DatabaseHelper iDatabaseHelper;
	private boolean iDatabaseUpdated;
	protected SQLiteDatabase iSQLiteDatabase;
	
	private static Handler iHandler;
	/**
	 * Also the lock object that serializes open, close and acquireLock across every instance.
	 */
	private static List<EnhancedDatabase> iOpenedDatabases = new ArrayList<EnhancedDatabase>();
	private static List<DatabaseChangedListenerData> iObservers = new ArrayList<DatabaseChangedListenerData>();
	
	private DatabaseNotifier iDatabaseNotifier = new DatabaseNotifier();
	
	public EnhancedDatabase(Context context, String databaseName, int databaseVersion, boolean canWrite) {
		// initialize must have run first, since callObservers posts to this Handler.
		if (iHandler == null)
			throw new Error("Please, call 'initialize' at Application.onCreate");
		iDatabaseHelper = new DatabaseHelper(context, databaseName, databaseVersion);
		// Write-ahead logging starts off on API 16 and above; subclasses can turn it back on with
		// setWriteAheadLoggingEnabled.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) iDatabaseHelper.setWriteAheadLoggingEnabled(false);
		iSQLiteDatabase = null;
		iCanWrite = canWrite;
		LogUtilities.show(this, "Class created");
	}
	
	protected void setWriteAheadLoggingEnabled(boolean enabled) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) iDatabaseHelper.setWriteAheadLoggingEnabled(enabled);
	}
	
	protected abstract void onCreatingDatabase(SQLiteDatabase db);
	protected abstract void onUpgradingDatabase(SQLiteDatabase db, int oldVersion, int newVersion);
	protected abstract void onDowngradingDatabase(SQLiteDatabase db, int oldVersion, int newVersion);
	
	protected long add(String tableName, ContentValues values) throws Exception {
		if (isOpened() == false) {
			throw new Exception("Database isn't opened");
		} else if (canWrite() == false) {
			throw new Exception("Database can't be written");
		} else {
			long result = iSQLiteDatabase.insert(tableName, null, values);
			// insert returns the new row id or -1, so observers hear only of inserts that worked.
			if (result != ROW_ID_ERROR) databaseUpdated();
			return result;
		}
	}
	
	protected int update(String tableName, String where, String[] whereArguments, ContentValues values) throws Exception {
		if (isOpened() == false) {
			throw new Exception("Database isn't opened");
		} else if (canWrite() == false) {
			throw new Exception("Database can't be written");
		} else {
			int result = iSQLiteDatabase.update(tableName, values, where, whereArguments);
			if (result > 0) databaseUpdated();
			return result;
		}
	}
	
	protected boolean update(String tableName, long rowId, ContentValues values) throws Exception {
		// Matches a single row by _id, with the id bound as a string argument; true when at least
		// one row changed.
		int result = update(tableName, String.format("%s=?", ROW_ID), new String[]{ Long.toString(rowId) }, values);
		return (result != 0);
	}
	
	protected int delete(String tableName, String where, String[] whereArguments) throws Exception {
		if (isOpened() == false) {
			throw new Exception("Database isn't opened");
		} else if (canWrite() == false) {
			throw new Exception("Database can't be written");
		} else {
			int result = iSQLiteDatabase.delete(tableName, where, whereArguments);
			if (result > 0) databaseUpdated();
			return result;
		}
	}
	
	protected Cursor get(String tableName, String[] columnsNames, String where, String[] whereArguments, String orderByColumns) throws Exception {
		if (isOpened() == false) {
			throw new Exception("Database isn't opened");
		} else {
			// distinct is true, so duplicate rows are dropped. The caller owns the returned cursor
			// and must close it.
			return iSQLiteDatabase.query(true, tableName, columnsNames, where, whereArguments, null, null, orderByColumns, null);
		}
	}
	
	protected int count(String table, String where, String[] whereArguments) throws Exception {
		int result = 0;
		if (isOpened() == false) {
			throw new Exception("Database isn't opened");
		} else {
			// Counts rows by running a distinct query over every column. An error while counting
			// is logged and 0 returned, and the cursor is closed in every case.
			Cursor cursor = iSQLiteDatabase.query(true, table, null, where, whereArguments, null, null, null, null);
			if (cursor != null) {
				try {
					result = cursor.getCount();
				} catch (Exception e) {
					LogUtilities.show(this, e);
				} finally {
					cursor.close();
				}
			}
		}
		return result;
	}
	
	protected boolean exists(String table, String where, String[] whereArguments) throws Exception {
		return (count(table, where, whereArguments) != 0);
	}
	
	protected int sum(String tableName, String column, String where, String[] whereArguments) throws Exception {
		int result = 0;
		if (isOpened() == false) {
			throw new Exception("Database isn't opened");
		} else {
			Cursor cursor;
			// The WHERE clause is added only when where is non-null; without it whereArguments is
			// not passed. Any error reading the result is logged and 0 is returned.
			if (where == null) {
				cursor = iSQLiteDatabase.rawQuery(String.format("SELECT SUM(%s) FROM %s", column, tableName), null);
			} else {
				cursor = iSQLiteDatabase.rawQuery(String.format("SELECT SUM(%s) FROM %s WHERE %s", column, tableName, where), whereArguments);
			}
			if (cursor != null) {
				try {
					cursor.moveToFirst();
					result = cursor.getInt(0);
				} catch (Exception e) {
					LogUtilities.show(this, e);
				} finally {
					cursor.close();
				}
			}
		}
		return result;
	}
	
	protected Cursor rawQuery(String fromTable, String[] columns, String where, String groupBy, String orderBy, String[] whereArguments) throws Exception {
		if (isOpened() == false) {
			throw new Exception("Database isn't opened");
		} else {
			// Each clause is left out when its argument is null; a where of "x=?" becomes "WHERE
			// x=?", and the spaces between clauses stay even when a clause is empty.
			String finalWhereCondition = ((where == null) ? "" : String.format("WHERE %s", where));
			String finalGroupCondition = ((groupBy == null) ? "" : String.format("GROUP BY %s", groupBy));
			String finalOrderCondition = ((orderBy == null) ? "" : String.format("ORDER BY %s", orderBy));
			String query = String.format("SELECT %s FROM %s %s %s %s", StringUtilities.join(columns, ","), fromTable, finalWhereCondition, finalGroupCondition, finalOrderCondition);
			return iSQLiteDatabase.rawQuery(query, whereArguments);
		}
	}
	
	public boolean open() throws Exception {
			// Locked on the shared list so that opens and closes of every instance, and
			// acquireLock, run one at a time. An instance already open returns true without being
			// added twice.
			synchronized (iOpenedDatabases) {
				LogUtilities.show(this, "Opening database");
				if (iSQLiteDatabase != null) {
					LogUtilities.show(this, "Database was already opened");
					return true;
				} else {
					if (iCanWrite == true) {
						iSQLiteDatabase = iDatabaseHelper.getWritableDatabase();
					} else {
						iSQLiteDatabase = iDatabaseHelper.getReadableDatabase();
					}
					// Clears any update left from an earlier session so it cannot trigger a
					// notification.
					iDatabaseUpdated = false;
					if (isOpened() == true) {
						// Recorded as open so that acquireLock refuses while it stays open.
						iOpenedDatabases.add(this);
						return true;
					} else {
						return false;
					}
				}
			}
	}
	
	public void close() {
			synchronized (iOpenedDatabases) {
				if (isOpened() == true) {
					LogUtilities.show(this, "Closing database");
					try {
						// A transaction still pending is rolled back, discarding its writes,
						// before the connection closes.
						if (inTransaction() == true) rollbackTransaction();
					} catch (Exception e) {
						LogUtilities.show(this, e);
					} finally {
						try {
							iDatabaseHelper.close();
							iSQLiteDatabase.close();
						} catch (Exception e) {
							LogUtilities.show(this, e);
						} finally {
							// Cleared in finally, so the instance reads as closed and leaves the
							// open list even when closing throws.
							iSQLiteDatabase = null;
							iOpenedDatabases.remove(this);
						}
					}
					LogUtilities.show(this, "Database closed");
				}
			}
	}
	
	public boolean isOpened() {
		return (iSQLiteDatabase != null); 
	}
	
	public boolean canWrite() {
		return (isOpened() && iCanWrite);
	}
	
	public synchronized void beginTransaction() throws Exception {
		if (isOpened() == true) {
			if (inTransaction() == false) {
				// Called while a transaction is already running, or on a closed database, this
				// does nothing; only a read-only open database throws.
				if (canWrite() == false) {
					throw new Exception("Database can't be written");
				} else {
					LogUtilities.show(this, "Starting transaction");
					iSQLiteDatabase.beginTransaction();
				}
			}
		}
	}
	
	public synchronized boolean inTransaction() {
		return (isOpened() && iSQLiteDatabase.inTransaction());
	}
	
	public synchronized void commitTransaction() throws Exception {
		if (isOpened() == true) {
			if (inTransaction() == true) {
				LogUtilities.show(this, "Commiting transaction");
				// Marking the transaction successful before ending it is what makes endTransaction
				// commit; observers are told only if some write changed rows during it.
				iSQLiteDatabase.setTransactionSuccessful();
				iSQLiteDatabase.endTransaction();
				if (iDatabaseUpdated == true) callObservers();
			}
		}
	}
	
	public synchronized void rollbackTransaction() {
		synchronized (this) {
			if (isOpened() == true) {
				if (inTransaction() == true) {
					LogUtilities.show(this, "Rolling back transaction");
					// Ending without setTransactionSuccessful discards the transaction's writes.
					iSQLiteDatabase.endTransaction();
				}
			}
		}
	}
	
	private synchronized void databaseUpdated() {
		iDatabaseUpdated = true;
		// Inside a transaction the flag alone is kept, and commitTransaction sends the
		// notification.
		if (inTransaction() == false) callObservers();
	}
	
	private void _callObservers() {
		synchronized (iObservers) {
			int i;
			// Walks the list from the end. Only observers added through a different instance whose
			// class is exactly this one's are called; the writing instance's own observers and
			// those of other classes, subclasses included, are skipped.
			for (i = iObservers.size() - 1; i >= 0; i--) {
				DatabaseChangedListenerData data = iObservers.get(i);
				if (data.database.getClass().equals(getClass())) {
					if (data.database != this) data.observer.onDatabaseChangedListener();
				}
			}
		}
	}
	
	/**
	 * Called with this database locked, so the flag is cleared here and not when the notifier
	 * runs, which would drop a write made meanwhile inside a transaction.
	 */
	private void callObservers() {
		iDatabaseUpdated = false;
		// Handler.post queues the notifier, so observers run later on the Handler's looper thread.
		iHandler.post(iDatabaseNotifier);
	}

	public void addObserver(OnDatabaseChangedListener observer) {
		synchronized (iObservers) {
			if (observer != null) {
				int i;
				for (i = iObservers.size() - 1; i >= 0; i--) {
					// An observer already in the list, whichever instance added it, is not added
					// again; null is ignored.
					if (iObservers.get(i).observer == observer) return;
				}
				iObservers.add(new DatabaseChangedListenerData(observer, this));
			}
		}
	}

	public void removeObserver(OnDatabaseChangedListener observer) {
		synchronized (iObservers) {
			int i;
			for (i = iObservers.size() - 1; i >= 0; i--) {
				DatabaseChangedListenerData data = iObservers.get(i);
				// Removes the first match found from the end; add keeps at most one entry per
				// observer.
				if (data.observer == observer) {
					iObservers.remove(data);
					return;
				}
			}
		}
	}

	public static boolean acquireLock(OnDatabaseLockAcquiredCallback callback) {
		synchronized (iOpenedDatabases) {
			if (iOpenedDatabases.isEmpty()) {
				// The callback runs while holding the lock, so no instance can open until it
				// returns. The result is the callback's answer, true with no callback, or false
				// while any instance is open.
				return ((callback != null) ? callback.onDatabaseLockAcquired() : true);
			} else {
				return false;
			}
		}
	}
	
	public static void initialize(Context context) {
		// Handler() binds to the calling thread's looper, where the notifications will then run;
		// later calls keep the first Handler, and context is not used.
		if (iHandler == null) iHandler = new Handler();
	}

	public interface OnDatabaseChangedListener { void onDatabaseChangedListener(); }
	public interface OnDatabaseLockAcquiredCallback { boolean onDatabaseLockAcquired(); }
}
