/*
 * Keeps upgrade report rows in one SQLite table named report and hands them back as a cursor.
 * Query, download and install events each add one timestamped row tagged with REPORT_TYPE 1, 2 or
 * 3, and deleteAllReportData clears the table. Each write runs in its own transaction that commits
 * only if setTransactionSuccessful is reached, so a failed write is rolled back and logged instead
 * of thrown.
 */
package com.common.upgrade.report;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import com.common.upgrade.util.Logger;

/**
 * 上报数据到sqlite中
 */
public class ReportDatabase {
	/**
	 * Every method asks this helper for a database, and none of them closes it.
	 */
	private ReportDatabaseHelper helper;

	public ReportDatabase(Context context) {
		helper = new ReportDatabaseHelper(context);
	}

	/**
	 * 删除所有上报数据
	 * @return 删除的行数，失败返回-1
	 */
	public int deleteAllReportData() {
		SQLiteDatabase db = null;
		int result = -1;
		try {
			// Any SQLiteException, including one from opening the database, leaves result at -1;
			// endTransaction runs only if a database was obtained.
			db = helper.getWritableDatabase();
			db.beginTransaction();
			result = db.delete("report", null, null);
			db.setTransactionSuccessful();
		} catch (SQLiteException e) {
			Logger.getInstance().error("DatabaseProvider", "databaseprovider deleteAllReportData sqlite=" + e.toString());
		} finally {
			if (db != null) { 
				db.endTransaction();
			}
		}
		Logger.getInstance().debug("DatabaseProvider", "databaseprovider deleteAllReportData result=" + result);
		return result;
	}

	/**
	 * 加入查询数据
	 * @param type 包名
	 * @param versioncode 版本code
	 * @param versionName 版本名字
	 * @return 始终返回-1
	 */
	public long addQueryReportData(String type, String versioncode, String versionName) {

		SQLiteDatabase db = null;
		long id = -1;
		try {
			db = helper.getWritableDatabase();
			db.beginTransaction();
			ContentValues cv = new ContentValues();
			cv.put(ReportColumns.START_TIME, System.currentTimeMillis());
			cv.put(ReportColumns.PACKAGE_NAME, type);
			cv.put(ReportColumns.VERSION_CODE, versioncode);
			cv.put(ReportColumns.VERSION_NAME, versionName);
			cv.put(ReportColumns.REPORT_TYPE, "1");
			// insert reports its own failure by returning -1 rather than throwing, and its return
			// value is dropped here, so a failed insert still commits an empty transaction.
			db.insert("report", null, cv);
			db.setTransactionSuccessful();
		} catch (SQLiteException e) {
			Logger.getInstance().error("DatabaseProvider", "databaseprovider addQueryReportData sqlite=" + e.toString());
		} finally {
			if (db != null) {
				db.endTransaction();
			}
			
		}

		return id;
	}

	/**
	 * 数据装载上报
	 * @param type 包名
	 * @param versioncode 版本code
	 * @param versionName 版本名字
	 * @param resultcode 错误code
	 * @return 始终返回-1
	 */
	public long addInstallReportData(String type, String versioncode, String versionName, int resultcode) {

		SQLiteDatabase db = null;
		long id = -1;
		try {
			db = helper.getWritableDatabase();
			db.beginTransaction();
			ContentValues cv = new ContentValues();
			cv.put(ReportColumns.END_TIME, System.currentTimeMillis());
			cv.put(ReportColumns.VERSION_CODE, versioncode);
			cv.put(ReportColumns.VERSION_NAME, versionName);
			cv.put(ReportColumns.PACKAGE_NAME, type);
			// Only install rows carry a result code; query and download rows leave that column
			// unset.
			cv.put(ReportColumns.RESULT_CODE, resultcode);
			cv.put(ReportColumns.REPORT_TYPE, "3");
			db.insert("report", null, cv);
			db.setTransactionSuccessful();
		} catch (SQLiteException e) {
			Logger.getInstance().error("DatabaseProvider", "databaseprovider addInstallReportData sqlite=" + e.toString());
		} finally {
			if (db != null) {
				db.endTransaction();
			}
			
		}

		return id;
	}

	/**
	 * 数据下载上报
	 * @param isStart 是否是开始
	 * @param type 包名
	 * @param versioncode 版本code
	 * @param versionName 版本名字
	 * @return 始终返回-1
	 */
	public long addDownloadReportData(boolean isStart, String type, String versioncode, String versionName) {

		SQLiteDatabase db = null;
		long id = -1;
		try {
			db = helper.getWritableDatabase();
			db.beginTransaction();
			ContentValues cv = new ContentValues();

			// A start call and an end call add two separate rows, one with only START_TIME and one
			// with only END_TIME; no earlier row is updated.
			if (isStart) {
				cv.put(ReportColumns.START_TIME, System.currentTimeMillis());
			} else {
				cv.put(ReportColumns.END_TIME, System.currentTimeMillis());
			}

			cv.put(ReportColumns.PACKAGE_NAME, type);
			cv.put(ReportColumns.VERSION_CODE, versioncode);
			cv.put(ReportColumns.VERSION_NAME, versionName);
			cv.put(ReportColumns.REPORT_TYPE, "2");
			db.insert("report", null, cv);
			db.setTransactionSuccessful();
		} catch (SQLiteException e) {
			Logger.getInstance().error("DatabaseProvider", "databaseprovider addDownloadReportData sqlite=" + e.toString());
		} finally {
			if (db != null) {
				db.endTransaction();
			}
		}
		return id;
	}

	/**
	 * 查询所有上传数据
	 * @return 查询结果，失败返回null
	 */
	public Cursor getAllReportData() {
		Cursor cursor = null;
		try {
			SQLiteDatabase db = helper.getReadableDatabase();
			// Returns all columns and rows in table order. The caller owns the cursor and must
			// close it, and a null return means the query threw.
			cursor = db.query("report", null, null, null, null,
					null, null);
		} catch (SQLiteException e) {
			Logger.getInstance().error("DatabaseProvider", "databaseprovider getAllReportData exception==" + e.toString());
			return null;
		}
		return cursor;
	}
}
