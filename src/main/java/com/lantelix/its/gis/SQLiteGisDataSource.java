/*
 * Runs the SQL data source on an Android SQLite database file instead of a JDBC connection.
 * Instances come only from open. Afterwards, way point and tile blobs are fetched by raw queries
 * that bind the id as a string, so no prepared statements are needed.
 */
package com.lantelix.its.gis;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.io.IOException;
import java.sql.ResultSet;
import java.sql.SQLException;

public class SQLiteGisDataSource extends SqlGisDataSource {
	private SQLiteDatabase database;

	/**
	 * Opens the file read-only and loads all metadata at once; any failure closes it again and
	 * aborts opening.
	 */
	public static SQLiteGisDataSource open(String gisPath) throws IOException, SQLException {
		SQLiteGisDataSource dataSource = new SQLiteGisDataSource();
		dataSource.database = SQLiteDatabase.openDatabase(gisPath, null, SQLiteDatabase.OPEN_READONLY | SQLiteDatabase.NO_LOCALIZED_COLLATORS);
		try {
			dataSource.loadMetadata();
		}
		catch (Exception e) {
			dataSource.database.close();
			throw e;
		}
		return dataSource;
	}

	@Override
	public void prepareStatements() {
		// No prepared statements with SQLite.
	}

	/**
	 * Wraps the cursor so the shared metadata loader can read it through the ResultSet interface.
	 */
	@Override
	protected ResultSet query(String sql) {
		Cursor cursor = database.rawQuery(sql, null);
		return new CursorResultSet(cursor);
	}

	/**
	 * Returns null when no row has this id. The cursor is closed in every case and close errors
	 * are ignored.
	 */
	@Override
	protected byte[] readWayPointBlob(int id) {
		Cursor cursor = null;
		byte[] data = null;
		try {
			cursor = database.rawQuery("select data from wayPoint where id= ?", new String[] { String.valueOf(id) });
			if (cursor.moveToNext()) {
				data = cursor.getBlob(0);
			}
		}
		finally {
			if (cursor != null) {
				try {
					cursor.close();
				}
				catch (Exception ignore) {
				}
			}
		}
		return data;
	}

	/**
	 * Same as readWayPointBlob but on the routeSegment table. getTile reads its tiles through this
	 * method too.
	 */
	@Override
	protected byte[] readSegmentBlob(int id) {
		Cursor cursor = null;
		byte[] data = null;
		try {
			cursor = database.rawQuery("select data from routeSegment where id=?", new String[] { String.valueOf(id) });
			if (cursor.moveToNext()) {
				data = cursor.getBlob(0);
			}
		}
		finally {
			if (cursor != null) {
				try {
					cursor.close();
				}
				catch (Exception ignore) {
				}
			}
		}
		return data;
	}
}
