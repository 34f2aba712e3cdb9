package com.syrerel.datastorage;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.syrerel.bean.PhoneInfo;
import com.syrerel.common.util.AILog;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

/**
 * Number-area database: maps the first seven digits of a mobile number to its city. The table is
 * filled on creation from the asset number_area.txt (lines "first,last,city" of seven-digit ranges).
 */
public class LocationDBHelper extends SQLiteOpenHelper {
	private static final int VERSION = 1;
	private static final String DB_NAME = "location.db";
	private static final String TABLE_NAME = "number_area";
	private static final String ASSET_NAME = "number_area.txt";

	private static final String COLUMN_FIRST = "first";
	private static final String COLUMN_LAST = "last";
	private static final String COLUMN_CITY = "city";

	private static final String TAG = "LocationDBHelper";
	private static LocationDBHelper mLocationDBHelper;
	private final Context mContext;

	public static synchronized LocationDBHelper getInstance(Context context) {
		if (mLocationDBHelper == null) {
			mLocationDBHelper = new LocationDBHelper(context.getApplicationContext());
		}
		return mLocationDBHelper;
	}

	private LocationDBHelper(Context context) {
		super(context, DB_NAME, null, VERSION);
		mContext = context;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE " + TABLE_NAME + "(" + COLUMN_FIRST + " INTEGER, " + COLUMN_LAST + " INTEGER, "
				+ COLUMN_CITY + " TEXT)");
		BufferedReader reader = null;
		try {
			reader = new BufferedReader(new InputStreamReader(mContext.getAssets().open(ASSET_NAME), "UTF-8"));
			String line;
			while ((line = reader.readLine()) != null) {
				String[] fields = line.trim().split(",");
				if (fields.length != 3) {
					continue;
				}
				ContentValues values = new ContentValues();
				values.put(COLUMN_FIRST, Long.parseLong(fields[0]));
				values.put(COLUMN_LAST, Long.parseLong(fields[1]));
				values.put(COLUMN_CITY, fields[2]);
				db.insert(TABLE_NAME, null, values);
			}
		} catch (IOException e) {
			AILog.e(TAG, "load " + ASSET_NAME + " failed: " + e);
		} finally {
			if (reader != null) {
				try {
					reader.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

	}

	/**
	 * Fills the city and operator of a mobile number (11 digits starting with 1); other numbers are
	 * left as they are. An unknown prefix leaves the city empty.
	 */
	public void findPhoneAreaByNumber(PhoneInfo phoneInfo) {
		String number = phoneInfo.getNumber();
		if (!number.matches("1\\d{10}")) {
			return;
		}
		String prefix = number.substring(0, 7);
		String city = "";
		Cursor cursor = getReadableDatabase().query(TABLE_NAME, new String[] {COLUMN_CITY},
				COLUMN_FIRST + "<=? AND " + COLUMN_LAST + ">=?", new String[] {prefix, prefix}, null, null, null);
		try {
			if (cursor.moveToFirst()) {
				city = cursor.getString(0);
			}
		} finally {
			cursor.close();
		}
		phoneInfo.setCallerlocAndOperator(city);
	}
}
