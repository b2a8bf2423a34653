/*
 * Supplies the comic app's database: the file KRComic.db, favorite, history and bookmark tables,
 * and schema version 2 for the base class's drop-and-recreate check.
 */
package com.torsaza.manager;

import android.content.Context;

public class CustomDatabaseHelper extends AbstractDatabaseHelper {

	public CustomDatabaseHelper(Context context) {
		super(context);
	}

	@Override
	protected String[] createDBTables() {
		// DbRecord.createRecords keeps its own copies of these statements and reads column types
		// from them, so a column change here must be made there too.
		String[] tempStrings = new String[] {
				"CREATE TABLE t_favorite (id INTEGER PRIMARY KEY   AUTOINCREMENT,album_url varchar(500),url varchar(500), "
						+ "title VARCHAR(300), isAlbum INTEGER ,state VARCHAR(20), val TEXT,"
						+ "addtime TIMESTAMP default (datetime('now', 'localtime')) )",
				"CREATE TABLE t_history (id INTEGER PRIMARY KEY   AUTOINCREMENT,img varchar(500),folderPath varchar(500),readIndex Integer,totalNums Integer,url varchar(500), "
						+ "title VARCHAR(300),picName VARCHAR(300),coverName VARCHAR(300),loc varchar(500), rawXML TEXT,"
						+ "addtime TIMESTAMP default (datetime('now', 'localtime')) )",
				"CREATE TABLE t_bookmark (id INTEGER PRIMARY KEY   AUTOINCREMENT,img varchar(500),folderPath varchar(500),readIndex Integer,totalNums Integer,url varchar(500), "
						+ "title VARCHAR(300) ,picName VARCHAR(300),loc varchar(500), rawXML TEXT,"
						+ "addtime TIMESTAMP default (datetime('now', 'localtime')) )" };
		return tempStrings;
	}

	@Override
	protected String[] dropDBTables() {
		String[] del = new String[] { "drop table t_favorite",
				"drop table t_history", "drop table t_bookmark" };
		return del;
	}

	@Override
	protected String getTag() {
		return "db";
	}

	@Override
	protected int getDatabaseVersion() {
		// Raising this above the stored value drops all three tables on the next open(), losing
		// their rows.
		return 2;
	}

	@Override
	public String getDatabaseName() {
		// A relative name, so the base class opens it through the framework rather than on
		// external storage.
		return "KRComic.db";
	}

}
