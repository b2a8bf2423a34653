/*
 * Base class that opens one SQLite database per instance, with subclasses supplying the name, log
 * tag, schema statements and an app-level version. open() builds a CreateDBHelper, whose
 * constructor opens the file (on external storage for absolute names). When the version stored in
 * a global_data table is below getDatabaseVersion(), it also drops and recreates the subclass
 * tables. The outer mDb then holds the handle the helper cached, and rawQuery, getRecords, insert,
 * update and execSQL all run against it, so open() must come before any of them.
 */
package com.torsaza.manager;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.torsaza.utils.FileUtils;

import java.io.File;

/**
 * SQLite数据库的抽象类
 * 
 */
public abstract class AbstractDatabaseHelper {
	public AbstractDatabaseHelper(Context context) {
		mContext = context;
	}

	protected OnRecordsListener listener = null;
	protected Context mContext;
	protected SQLiteDatabase mDb = null;
	protected CreateDBHelper mDbHelper = null;

	/**
	 * 数据库是否已经打开
	 * @return true|false
	 */
	public boolean isOpen() {
		// Tracks the helper rather than mDb, so it reports true from open() until close() even if
		// no usable handle was obtained.
		return mDbHelper != null;
	}

	public String escapeSqlParam(String val) {
		// Doubling single quotes lets the value sit inside a single-quoted SQL literal, as
		// saveDbGlobalData builds it.
		String s = val.replaceAll("'", "''");
		s = s.replaceAll("/", "\\/");
		s = s.replaceAll("\\[", "\\[");
		s = s.replaceAll("\\]", "\\]");
		s = s.replaceAll("%", "\\%");
		s = s.replaceAll("&", "\\&");
		s = s.replaceAll("_", "\\_");
		s = s.replaceAll("\\(", "\\(");
		s = s.replaceAll("\\)", "\\)");

		return s;
	}

	public void close() {
		if (mDbHelper != null) {
			final long sttime = System.currentTimeMillis();
			// Closes the helper's cached handle; the outer mDb still refers to that closed
			// database, which is why the query methods test isOpen() first.
			mDbHelper.close();
			mDbHelper = null;
			Log.i(getTag(),
					"Close database '" + getDatabaseName() + "' "
							+ (System.currentTimeMillis() - sttime));
		}
	}

	/**
	 * 打开数据库
	 * @return
	 */
	public boolean open() {
		final long sttime = System.currentTimeMillis();
		// The framework version is fixed at 1, so schema changes are driven by the DbVersionCode
		// row checked in the helper constructor instead.
		mDbHelper = new CreateDBHelper(mContext, getDatabaseName(), null, 1);
		// Returns the handle the helper constructor already cached (for absolute names, the
		// external-storage file) instead of opening a second one.
		mDb = mDbHelper.getWritableDatabase();
		Log.i(getTag(),
				"Open database '" + getDatabaseName() + "' "
						+ (System.currentTimeMillis() - sttime));
		return mDb != null;
	}

	/**
	 * Its own mDb shadows the outer field and caches the single handle that every accessor
	 * returns.
	 */
	public class CreateDBHelper extends SQLiteOpenHelper {

		public CreateDBHelper(Context context, String name,
				SQLiteDatabase.CursorFactory factory, int version) {
			super(context, name, factory, version);

			// Worked case for CustomDatabaseHelper's relative name on first run:
			// getWritableDatabase triggers onCreate, getDbVersion returns 0 because global_data is
			// missing, 0 < 2 so the tables are dropped and recreated, and 2 is stored; on later
			// runs 2 is read back and nothing changes.
			if (name != null && name.length() > 0) {
				// 绝对路径的数据库放在SD卡上
				if (name.indexOf("\\") == 0 || name.indexOf("/") == 0
						|| name.indexOf("file://") == 0) {
					// Absolute names bypass the framework open, so onCreate never runs for them
					// and tables come only from the onUpgrade call below; if the card check fails,
					// mDb stays null and the version step is skipped.
					if (FileUtils.isSdCardOK()) {
						File db = new File(name);
						File dbPath = db.getParentFile();
						if (!dbPath.exists()) {
							dbPath.mkdirs();
						}
						mDb = SQLiteDatabase.openOrCreateDatabase(db, null);
					}
				} else {
					mDb = getWritableDatabase();
				}
				if (mDb != null && mDb.isOpen()) {
					final int dbVerCode = getDbVersion();
					final int verCode = getDatabaseVersion();
					if (dbVerCode < verCode) {
						onUpgrade(mDb, dbVerCode, verCode);
						this.saveDbGlobalData("DbVersionCode",
								String.valueOf(verCode));
					}
				}
			}
		}

		protected SQLiteDatabase mDb = null;

		private String getRcordsString(Cursor cursor, int index, String defaultValue) {
			String val = cursor.getString(index);
			val = val.trim();
			return (val == null || val.length() == 0) ? defaultValue : val;
		}

		/**
		 * 获取数据库版本代码
		 * @return
		 */
		public int getDbVersion() {
			// Yields 0 when mDb is null, the table is missing or no DbVersionCode row exists; with
			// several rows the newest addtime wins.
			if (mDb != null && isTableExists("global_data")) {
				String sql = "select key,val from global_data where key='DbVersionCode' order by addtime desc";
				Cursor result = mDb.rawQuery(sql, null);
				if (result.getCount() > 0) {
					if (result.moveToFirst()) {
						String verCodeStr = getRcordsString(result, 1, "0");
						result.close();
						int verCode = Integer.parseInt(verCodeStr);
						return verCode;
					}
				}
				result.close();
			}
			return 0;
		}

		/**
		 * Appends a new row on every call rather than updating, creating global_data on first use;
		 * getDbVersion relies on the newest addtime to find the current value.
		 */
		private void saveDbGlobalData(String key, String val) {
			if (mDb != null) {
				if (!this.isTableExists("global_data"))
					mDb.execSQL("CREATE TABLE global_data (id INTEGER PRIMARY KEY   AUTOINCREMENT,key varchar(100), "
							+ "val VARCHAR(300),"
							+ "addtime TIMESTAMP default (datetime('now', 'localtime')) )");
				if (this.isTableExists("global_data")) {
					String sql = "insert into global_data(key,val) values('"
							+ AbstractDatabaseHelper.this.escapeSqlParam(key)
							+ "','"
							+ AbstractDatabaseHelper.this.escapeSqlParam(val)
							+ "')";
					mDb.execSQL(sql);
				}
			}
		}

		/**
		 * 判断其中表是否存在
		 * @param tableName 表名
		 * @return
		 */
		public boolean isTableExists(String tableName) {
			Cursor result = mDb
					.rawQuery(
							"SELECT name FROM sqlite_master WHERE type='table' AND name='"
									+ tableName + "'", null);
			int count = result.getCount();
			result.close();
			return count > 0;
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			if (db != null) {
				executeBatch(createDBTables(), db);
			}
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			if (mDb != null) {
				// Drops run on the cached handle and creation on the passed one; the constructor
				// passes mDb, so both hit the same database.
				executeBatch(dropDBTables(), mDb);
			}
			onCreate(db);
		}

		@Override
		public synchronized SQLiteDatabase getReadableDatabase() {
			if (mDb == null)
				mDb = super.getReadableDatabase();
			return mDb;
		}

		@Override
		public synchronized SQLiteDatabase getWritableDatabase() {
			if (mDb == null)
				mDb = super.getWritableDatabase();
			return mDb;
		}

		@Override
		public synchronized void close() {
			if (mDb != null && mDb.isOpen()) {
				mDb.close();
				mDb = null;
			}
		}

		/**
		 * All statements share one transaction; a failing statement is skipped, so dropping a
		 * table that does not exist yet does not stop the batch, and the transaction is still
		 * committed.
		 */
		private void executeBatch(String[] sqlBatch, SQLiteDatabase db) {
			if (sqlBatch != null) {
				db.beginTransaction();
				try {
					final int len = sqlBatch.length;
					for (int i = 0; i < len; ++i) {
						try {
							db.execSQL(sqlBatch[i]);
						} catch (Exception e) {
						}
					}
					db.setTransactionSuccessful();
				} catch (Exception err) {
					Log.e(getTag(), err.getMessage(), err);
				} finally {
					db.endTransaction();
				}
			}
		}
	}// /公用HELPER Class-End

	protected abstract String[] createDBTables();

	protected abstract String[] dropDBTables();

	protected abstract String getTag();

	protected abstract int getDatabaseVersion();

	/**
	 * 获取数据库名称
	 * @return
	 */
	public abstract String getDatabaseName();

	public Cursor rawQuery(String sql) {
		if (this.mDb != null && this.mDb.isOpen())
			return this.mDb.rawQuery(sql, null);
		return null;
	}

	public void setOnRecordsGet(OnRecordsListener lis) {
		this.listener = lis;
	}

	public void execSQL(String sql) {
		// mDb is dereferenced without a null check, so open() must have been called first.
		if (mDb.isOpen())
			this.mDb.execSQL(sql);
	}

	/**
	 * 获取分页记录
	 * @param sqlstr 用于分页的Sql字符
	 * @param pageI 页的索引，从1开始。
	 * @param pageSize 每页的记录count
	 */
	public void getRecords(String sqlstr, int pageI, int pageSize) {
		if (this.mDb != null) {
			// pageI is 1-based: pageI 3 with pageSize 20 appends Limit 20 Offset 40, giving rows
			// 41 to 60.
			String limitConditions = " Limit " + String.valueOf(pageSize)
					+ " Offset "
					+ String.valueOf((pageI - 1) * pageSize);
			String pageSql = sqlstr + limitConditions;
			Cursor cursor = this.mDb.rawQuery(pageSql, null);
			if (cursor != null) {
				for (int i = 0; i < cursor.getCount(); i++) {
					cursor.moveToPosition(i);
					if (listener != null) {
						// The cursor is already positioned on row i and is closed after the loop,
						// so listeners must copy values instead of keeping it.
						listener.onRowGet(sqlstr, cursor, i, pageI, pageSize);
					}
				}
				cursor.close();
				cursor = null;
			}
		}
		// onEnd fires even when mDb is null and no rows were read.
		if (listener != null) {
			listener.onEnd(sqlstr, pageI, pageSize);
		}
	}

	/**
	 * DbRecord插入到其中
	 * @param dbRecord 待插入的记录
	 * @return
	 */
	public long insert(DbRecord dbRecord) {
		// -1 signals a null record or closed database; otherwise the framework insert result, the
		// new row id, is returned.
		long ret = -1;
		if (dbRecord != null && this.mDb != null && this.mDb.isOpen()) {
			ret = this.mDb.insert(dbRecord.tableName, null, dbRecord.contentVal);
		}
		return ret;
	}
	
	public long update(DbRecord dbRecord,String whereClause,String[] whereArgs){
		long ret = -1;
		if (dbRecord != null && this.mDb != null && this.mDb.isOpen()) {
			ret=this.mDb.update(dbRecord.tableName, dbRecord.contentVal, whereClause, whereArgs);
		}
		return ret;
		
	}

	public interface OnRecordsListener {
		public void onRowGet(String sql, Cursor cursor, int rowIndex,
				int pageNo, int pageSize);

		public void onEnd(String sql, int pageNo, int pageSize);
	}
}
