/*
 * Turns an object's public fields into ContentValues for one table, ready for
 * AbstractDatabaseHelper.insert or update. The column type for each field is read from a copy of
 * that table's CREATE statement, and that type decides how the value is stored.
 */
package com.torsaza.manager;

import android.content.ContentValues;

import com.torsaza.utils.FileUtils;
import com.torsaza.utils.StringUtils;

import java.lang.reflect.Field;

public class DbRecord {
	public DbRecord(String tableName) {
		this.tableName = tableName;
		contentVal = new ContentValues();
	}

	public String tableName;// 表名
	public ContentValues contentVal = null;

	/**
	 * 把对象转换为可以插入到数据库中的记录
	 * @param data - 要插入的对象
	 * @param tableName 表名
	 * @return
	 */
	public static DbRecord createRecords(Object data, String tableName) {
		String createsql = null;
		// Any table name other than t_favorite or t_bookmark falls back to the t_history schema.
		if (tableName.toLowerCase().equals("t_favorite".toLowerCase())) {
			createsql = "CREATE TABLE t_favorite (id INTEGER PRIMARY KEY   AUTOINCREMENT,album_url varchar(500),url varchar(500), "
					+ "title VARCHAR(300), isAlbum INTEGER ,state VARCHAR(20), val TEXT,"
					+ "addtime TIMESTAMP default (datetime('now', 'localtime')) )";
		} else if (tableName.equalsIgnoreCase("t_bookmark")) {
			createsql = "CREATE TABLE t_bookmark (id INTEGER PRIMARY KEY   AUTOINCREMENT,img varchar(500),folderPath varchar(500),readIndex Integer,totalNums Integer,url varchar(500), "
					+ "title VARCHAR(300) ,picName VARCHAR(300),loc varchar(500), rawXML TEXT,"
					+ "addtime TIMESTAMP default (datetime('now', 'localtime')) )";
		} else {
			createsql = "CREATE TABLE t_history (id INTEGER PRIMARY KEY   AUTOINCREMENT,img varchar(500),folderPath varchar(500),readIndex Integer,totalNums Integer,url varchar(500), "
					+ "title VARCHAR(300),picName VARCHAR(300),coverName VARCHAR(300),loc varchar(500), rawXML TEXT,"
					+ "addtime TIMESTAMP default (datetime('now', 'localtime')) )";
		}

		// Stays null when data is null, so callers get null back.
		DbRecord record = null;

		if (data != null) {
			record = new DbRecord(tableName);
			// 取得该对象的定义实例
			Class<?> clazz = data.getClass();

			// 对象公开字段
			Field[] fieldlist = clazz.getFields();
			// 循环读取字段名和字段值，按建表语句中的字段类型放入记录
			for (Field fld : fieldlist) {
				String fName = fld.getName();
				String fValObj = "";
				try {
					// A null field value becomes the empty string, as does one that cannot be
					// read.
					Object obj = fld.get(data);
					if (obj != null) {
						fValObj = obj.toString();
					}
				} catch (IllegalArgumentException e) {
					e.printStackTrace();
				} catch (IllegalAccessException e) {
					e.printStackTrace();
				}
				// The column name must follow a space or comma and be followed by whitespace, with
				// the type captured up to the next space or comma: ",url varchar(500)," gives
				// varchar(500) and " isAlbum INTEGER " gives INTEGER, while id follows an opening
				// parenthesis and cannot match this pattern.
				String regStr = "[\\s,]" + fName + "\\s+([\\w\\(\\)]+)[\\s,]";
				String ftype = StringUtils.getContentByRegExp(createsql, regStr);
				// An empty type means no matching column, and the field is left out of the record.
				if (ftype.length() > 0) {
					if (ftype.equalsIgnoreCase("blob")) {// BLOB
						// For BLOB columns the field's text is taken as a file path and the file's
						// bytes are stored; nothing is stored if the file is missing or
						// unreadable.
						if (FileUtils.fileIsExist(fValObj, null)) {
							try {
								byte[] bytes = FileUtils.readBytes(fValObj);
								if (bytes != null) {
									record.contentVal.put(fName, bytes);
								}
							} catch (Exception e) {

							}
						}
					} else if (ftype.equalsIgnoreCase("integer")) {
						try {
							// getInt fails on a field whose type cannot widen to int; the
							// exception is printed and the column omitted.
							record.contentVal.put(fName, fld.getInt(data));
						} catch (IllegalArgumentException e) {
							e.printStackTrace();
						} catch (IllegalAccessException e) {
							e.printStackTrace();
						}
					} else if (ftype.equalsIgnoreCase("real")) {
						try {
							record.contentVal.put(fName, fld.getDouble(data));
						} catch (IllegalArgumentException e) {
							e.printStackTrace();
						} catch (IllegalAccessException e) {
							e.printStackTrace();
						}
					} else {
						record.contentVal.put(fName, fValObj);
					}
				}
			}
		}
		return record;
	}
}
