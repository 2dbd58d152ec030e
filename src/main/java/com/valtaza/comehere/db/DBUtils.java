/*
 * Builds DDL strings and runs them with execSQL: tables from a column-to-type map or from raw SQL,
 * plus drop and index helpers. Names are concatenated exactly as given.
 */
package com.valtaza.comehere.db;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

import java.util.Map;

public class DBUtils {
	private static final String TAG = "DBUtils";

	public static void createTable(SQLiteDatabase db, String tableName,
			ContentValues cValues, String primaryKey) {
		createTable(db, tableName, cValues, primaryKey, false);
	}

	public static void createTable(SQLiteDatabase db, String tableName,
			ContentValues cValues, String primaryKey, boolean autoincrement) {
		StringBuffer sb = new StringBuffer("CREATE TABLE IF NOT EXISTS ");
		sb.append(tableName);
		sb.append("(");
		// Column order follows ContentValues iteration, not necessarily the order of the put
		// calls; at least one column is needed, since otherwise the trim below would cut the
		// opening parenthesis.
		for (Map.Entry<String, Object> entry : cValues.valueSet()) {
			String name = entry.getKey();
			String valType = entry.getValue().toString();
			sb.append(name);
			sb.append(" ");
			sb.append(valType);
			if (primaryKey != null && primaryKey.equals(name)) {
				sb.append(" PRIMARY KEY");
				if (autoincrement) {
					sb.append(" AUTOINCREMENT");
				}
			}
			sb.append(",");
		}
		// Drops the trailing comma: {id: INTEGER} with primary key id gives CREATE TABLE IF NOT
		// EXISTS t(id INTEGER PRIMARY KEY);
		String sql = sb.substring(0, sb.length() - 1) + ");";
		createTable(db, sql);
	}

	public static void createTable(SQLiteDatabase db, String createTableSql) {
		db.execSQL(createTableSql);
	}

	public static void dropTable(SQLiteDatabase db, String tableName) {
		String sql = "DROP TABLE " + tableName + ";";
		db.execSQL(sql);
	}

	public static void createIndex(SQLiteDatabase db, String table,
			String... columns) {
		StringBuffer sb = new StringBuffer();
		// The index is always named table_index, so a second index on the same table made through
		// this helper collides with the first.
		sb.append("create index ");
		sb.append(table);
		sb.append("_index on ");
		sb.append(table);
		sb.append("(");
		for (String column : columns) {
			sb.append(column);
			sb.append(",");
		}
		String sql = sb.substring(0, sb.length() - 1) + ");";
		db.execSQL(sql);
	}
}
