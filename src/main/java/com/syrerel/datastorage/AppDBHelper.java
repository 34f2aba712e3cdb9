/*
 * Stores a per-package enable flag for apps in one SQLite table, reached through a process-wide
 * singleton helper. Callers bulk-insert AppInfo rows with installApps, remove them by package name
 * with uninstallApps and flip one package's flag with update. They read back every row, only the
 * enabled package names, or one package's flag. Each public data method is synchronized, opens the
 * database itself and closes it before returning, so no connection is held between calls. The
 * enable column stores 1 or 0, and reads treat only 1 as enabled.
 */
package com.syrerel.datastorage;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.syrerel.bean.AppInfo;
import com.syrerel.common.util.AILog;

import java.util.ArrayList;
import java.util.List;

public class AppDBHelper extends SQLiteOpenHelper {
	private static final int VERSION = 1 ; 
	private static final String DB_NAME = "apps_config.db" ;
	private static final String TABLE_NAME = "apps" ;

	private static final String COLUMN_ID = "_id";
	private static final String COLUMN_PKGNAME = "pkgName";
	private static final String COLUMN_CLSNAME = "clsName";
	private static final String COLUMN_ENABLE = "enable";
	
	private static final String TAG = "AppDBHelper" ;
	private static AppDBHelper mAppDBHelper ;
	
	/**
	 * Lazily creates the single instance, synchronized on the class so concurrent first calls
	 * cannot build two helpers; the context passed to later calls is ignored.
	 */
	public static synchronized AppDBHelper getInstance(Context context) {
		if (mAppDBHelper == null) {
			mAppDBHelper = new AppDBHelper(context);
		}
		return mAppDBHelper;
	}

	private AppDBHelper(Context context) {
		super(context, DB_NAME, null, VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// pkgName has no uniqueness constraint, so installing the same package twice leaves
		// duplicate rows; enable defaults to 0 when not supplied.
		StringBuilder createTableSQL = new StringBuilder();
		createTableSQL.append("CREATE TABLE IF NOT EXISTS ").append(TABLE_NAME).append("(").append(COLUMN_ID)
						.append(" INTEGER PRIMARY KEY AUTOINCREMENT,")
						.append(COLUMN_PKGNAME).append(" TEXT,")
						.append(COLUMN_CLSNAME).append(" TEXT,")
						.append(COLUMN_ENABLE).append(" INTEGER DEFAULT 0)");
		db.execSQL(createTableSQL.toString());
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		
	}
	
	public synchronized boolean update(String pkgName, boolean isChecked) {
		boolean result = true;
		/**
		 * int update (String table,ContentValues values,String whereClause,
		 * String[] whereArgs) 过程参数含义 
		 * table:表名 
		 * values: 更新行的新值 
		 * whereClause: 更新条件 
		 * whereArgs: 更新条件中?的值
		 */
		SQLiteDatabase db = getWritableDatabase();
		ContentValues values = new ContentValues() ;
		values.put(COLUMN_ENABLE, isChecked ? 1 : 0);
		// Changes every row whose pkgName matches, and res counts them, so false means no row
		// matched, for example a package that was never installed.
		int res = db.update(TABLE_NAME, values, COLUMN_PKGNAME + "=?", new String[] {pkgName});
		db.close();
		if (res > 0) {
			AILog.d(TAG, "update success!");
		} else {
			AILog.d(TAG, "update failed!");
			result = false ;
		}
		
		return result;
	}
	
	public synchronized boolean checkEnable(String pkgName) {
		int enable = 0;
		SQLiteDatabase db = getReadableDatabase();
		Cursor cursor = db.query(TABLE_NAME, new String[]{COLUMN_ID, COLUMN_ENABLE}, 
				COLUMN_PKGNAME + "=?", new String[]{pkgName}, null, null, null);
		// With duplicate rows only the first row's flag is read; an unknown package or a null
		// cursor leaves enable at 0, so the method returns false.
		if (cursor != null && cursor.getCount() > 0) {
			cursor.moveToFirst();
			enable = cursor.getInt(cursor.getColumnIndex(COLUMN_ENABLE));
		}
		closeCursor(cursor);
		db.close();
		
		return enable == 1;
	}
	
	private void closeCursor(Cursor cursor) {
		if (cursor != null && !cursor.isClosed()) {
			cursor.close();
		}
	}
	
	public synchronized boolean installApps(List<AppInfo> appInfos) {
		boolean result = false;
		
		if (appInfos == null || appInfos.size() == 0) {
			return result;
		}
		
		SQLiteDatabase db = getWritableDatabase();
		try {
			// The transaction makes the batch all-or-nothing: if any insert throws,
			// setTransactionSuccessful is skipped, endTransaction rolls back every row, and false
			// is returned.
			db.beginTransaction();
			DatabaseUtils.InsertHelper insertHelper = new DatabaseUtils.InsertHelper(db, TABLE_NAME);
			
			// Column indexes are looked up once before the loop and reused by each prepared
			// insert.
			final int pkgIndex = insertHelper.getColumnIndex(COLUMN_PKGNAME);
			final int clsIndex = insertHelper.getColumnIndex(COLUMN_CLSNAME);
			final int enableIndex = insertHelper.getColumnIndex(COLUMN_ENABLE);
			
			for (AppInfo appInfo : appInfos) {
				insertHelper.prepareForInsert();
				insertHelper.bind(pkgIndex, appInfo.getPkgName());
				insertHelper.bind(clsIndex, appInfo.getActivityName());
				insertHelper.bind(enableIndex, appInfo.isEnable() ? 1 : 0);
				insertHelper.execute();
			}
			db.setTransactionSuccessful();
			result = true;
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			db.endTransaction();
			db.close();
		}
		return result;
	}
	
	public synchronized boolean uninstallApps(List<AppInfo> appInfos) {
		boolean result = false;
		
		if (appInfos == null || appInfos.size() == 0) {
			return result;
		}
		
		SQLiteDatabase db = getWritableDatabase();
		try {
			
			// one bound placeholder per package name
			StringBuffer sb = new StringBuffer();
			String[] args = new String[appInfos.size()];
			int i = 0;
			sb.append("(");
			for (AppInfo appInfo : appInfos) {
				sb.append("?,");
				args[i++] = String.valueOf(appInfo.getPkgName());
			}
			// Drops the trailing comma left by the loop before the closing parenthesis is added.
			sb.deleteCharAt(sb.length() - 1);
			sb.append(")");
			
			db.delete(TABLE_NAME, COLUMN_PKGNAME + " in " + sb, args);
			// The count returned by delete is not checked, so true is returned even when no row
			// matched.
			result = true;
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			db.close();
		}
		return result;
	}
	
	public synchronized List<AppInfo> queryApps() {
		Cursor cursor = null;
		List<AppInfo> dbApps = new ArrayList<AppInfo>();
		
		SQLiteDatabase db = getReadableDatabase();
		try {
			cursor = db.query(TABLE_NAME, new String[]{COLUMN_ID, COLUMN_PKGNAME, COLUMN_CLSNAME,
					COLUMN_ENABLE}, null, null, null, null, null);
			if (cursor != null && cursor.getCount() > 0) {
				// Places the cursor before the first row so the loop's first moveToNext lands on
				// row 0.
				cursor.moveToPosition(-1);
				
				while (cursor.moveToNext()) {
					String pkg = cursor.getString(cursor.getColumnIndex(COLUMN_PKGNAME));
					String cls = cursor.getString(cursor.getColumnIndex(COLUMN_CLSNAME));
					int enable = cursor.getInt(cursor.getColumnIndex(COLUMN_ENABLE));
					
					AppInfo app = new AppInfo();
					app.setPkgName(pkg);
					app.setActivityName(cls);
					app.setEnable(enable == 1);
					
					dbApps.add(app);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			closeCursor(cursor);
		}
		db.close();
		
		return dbApps;
	}
	
	public synchronized List<String> queryEnableApps() {
		Cursor cursor = null;
		List<String> enableApps = new ArrayList<String>();
		SQLiteDatabase db = getReadableDatabase();
		try {
			cursor = db.query(TABLE_NAME, new String[]{COLUMN_ID, COLUMN_PKGNAME}, 
					COLUMN_ENABLE + "=?", new String[]{String.valueOf(1)}, null, null, null);
			if (cursor != null && cursor.getCount() > 0) {
				cursor.moveToPosition(-1);
				while (cursor.moveToNext()) {
					String pkgName = cursor.getString(cursor.getColumnIndex(COLUMN_PKGNAME));
					enableApps.add(pkgName);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			closeCursor(cursor);
		}
		db.close();
		return enableApps;
	}
}
