/*
 * Wraps an SQLite database through a nested SQLiteOpenHelper and offers insert, query, update and
 * drop calls over fixed tables (Categories, ContentCount, UserInfo) and over tables whose names
 * the caller supplies. open() must run first, because every data method uses the db field it sets.
 * Most methods issue their own create-if-not-exists before touching a table, so a table removed by
 * drop() comes back empty on its next use. Query methods return cursors already moved to the first
 * row, which the caller reads and closes.
 */
package com.e24X7.enjoy24x7;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DBAdapter {
			
	final static String DATABASE_NAME = "CLASS_ROOM_DB";
	/**
	 * Raising this number makes onUpgrade run on the next open, which drops every table and
	 * rebuilds only the two made in onCreate.
	 */
	private static final int DATABASE_VERSION = 7;
	private static final String DATABASE_CREATE = "create table master_chat (_id integer primary key autoincrement,master integer);";
	private final Context context;
		
	private DatabaseHelper DBHelper;
	private SQLiteDatabase db;

	/**
	 * Wraps a name in double quotes and doubles any quote inside it, so a caller's name with
	 * spaces or punctuation becomes one SQLite identifier; for example my"tab becomes "my""tab".
	 */
	private static String quoteIdentifier(String name)
	{
		return "\"" + name.replace("\"", "\"\"") + "\"";
	}

	public DBAdapter(Context ctx) 
	{
		context = ctx;
		DBHelper = new DatabaseHelper(context);
	}
	
	private static class DatabaseHelper extends SQLiteOpenHelper
	{
		DatabaseHelper(Context context)
		{
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			// Only master_chat and fbprofile are made here; a failing statement skips the rest and
			// is only printed, so opening still goes on.
			try {
				db.execSQL(DATABASE_CREATE);
				db.execSQL("create table if not exists "+"fbprofile"+" (_id integer primary key autoincrement, name text not null,path text );");
				
			} catch (SQLException e) {
				e.printStackTrace();
			}
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			// Drop every existing table, then recreate the base schema
			Cursor allTab = db.rawQuery("select name from sqlite_master where type = 'table'", null);
			
			// Each table listed in sqlite_master is dropped in turn; a failure on one table is
			// ignored so the loop reaches the rest.
			if(allTab != null && allTab.getCount()>0)
			{
				allTab.moveToFirst();
				do
				{
					try {
						db.execSQL("DROP TABLE IF EXISTS "+quoteIdentifier(allTab.getString(0)));

					} catch (Exception e) {
					}
				}while(allTab.moveToNext());
				
			}
			// The cursor is closed before onCreate rebuilds the base tables; tables the data
			// methods create lazily return on their next call.
			if(allTab != null)
				allTab.close();
			onCreate(db);
		}
	} 
	
	/**
	 * getWritableDatabase creates or upgrades the file as needed; the instance is kept in db for
	 * every later call, and this is returned for chaining.
	 */
	public DBAdapter open() throws SQLException 
	{
		db = DBHelper.getWritableDatabase();
		return this;
	}

	/**
	 * Errors are ignored and db stays set, so open() must run again before any further data call.
	 */
	public void close() 
	{
		try {
			DBHelper.close();
		} catch (Exception e) {
		}
		
	}

	/**
	 * The name is quoted, so it must match the created table exactly, such as a category name plus
	 * _Sub.
	 */
	public void drop(String t_name)
	{
		db.execSQL("DROP TABLE IF EXISTS "+quoteIdentifier(t_name));
	}
	
	/**
	 * cat is unique, so inserting an existing category fails and insert returns -1 instead of a
	 * row id.
	 */
	public long insert_Categories(String cat,int cat_id)
	{
		db.execSQL("create table if not exists "+"Categories"+" (cat text unique,_catID integer);");
		ContentValues initialValues = new ContentValues();
		initialValues.put("cat", cat);
		initialValues.put("_catID", cat_id);
		return db.insert("Categories", null, initialValues);
	}
	
	/**
	 * subCat names a per-category table with one row per tag; a repeated Tag breaks the unique
	 * rule and gives -1.
	 */
	public long insert_Sub_Categories(String subCat,String Tag,int count)
	{
		db.execSQL("create table if not exists "+quoteIdentifier(subCat)+" (Tag text unique,count integer default 0);");
		ContentValues initialValues = new ContentValues();
		initialValues.put("Tag", Tag);
		initialValues.put("count", count);
		return db.insert(quoteIdentifier(subCat), null, initialValues);
	}
	
	public long insert_lang(String availLanguage,String lang)
	{
		db.execSQL("create table if not exists "+quoteIdentifier(availLanguage)+" (language text unique);");
		ContentValues initialValues = new ContentValues();
		initialValues.put("language", lang);
		return db.insert(quoteIdentifier(availLanguage), null, initialValues);
	}
	
	/**
	 * An empty table gives a cursor whose moveToFirst failed, so callers check getCount before
	 * reading.
	 */
	public Cursor get_Sub_Categories(String subCat)
	{
		db.execSQL("create table if not exists "+quoteIdentifier(subCat)+" (Tag text unique,count integer default 0);");
		Cursor mCursor = 
				db.query(quoteIdentifier(subCat), new String[] {"Tag","count"}, null,null,null,null,null,null);
		
		if (mCursor != null) 
		{
			mCursor.moveToFirst();
		}
		return mCursor;
	}
	
	/**
	 * Returns one tag's count in column 0; no match gives an empty cursor.
	 */
	public Cursor get_Sub_Categories(String subCat,String tag)
	{
		db.execSQL("create table if not exists "+quoteIdentifier(subCat)+" (Tag text unique,count integer default 0);");
		Cursor mCursor = 
				db.query(quoteIdentifier(subCat), new String[] {"count"}, "Tag = ?",new String[] {String.valueOf(tag)},null,null,null,null);
		
		if (mCursor != null) 
		{
			mCursor.moveToFirst();
		}
		return mCursor;
	}
	
	public Cursor get_language(String availLanguage)
	{
		db.execSQL("create table if not exists "+quoteIdentifier(availLanguage)+" (language text unique);");
		Cursor mCursor = 
				db.query(quoteIdentifier(availLanguage), new String[] {"language"}, null,null,null,null,null,null);
		
		if (mCursor != null) 
		{
			mCursor.moveToFirst();
		}
		return mCursor;
	}
	
	public Cursor get_Categories()
	{
		db.execSQL("create table if not exists "+"Categories"+" (cat text unique,_catID integer);");
		Cursor mCursor = 
				db.query("Categories", new String[] {"cat","_catID"}, null,null,null,null,null,null);
		
		if (mCursor != null) 
		{
			mCursor.moveToFirst();
		}
		return mCursor;
	}
	
	/**
	 * U_id is the primary key and unique_id is unique, so a row repeating either value is rejected
	 * with -1.
	 */
	public long insert_UserInfo(int uid,String name,String unique_id)
	{
		db.execSQL("create table if not exists "+"UserInfo"+" (U_id integer primary key,name text not null,unique_id text not null unique);");
		ContentValues initialValues = new ContentValues();
		initialValues.put("U_id", uid);
		initialValues.put("name", name);
		initialValues.put("unique_id", unique_id);
		return db.insert("UserInfo", null, initialValues);
	}
	
	/**
	 * This does not create ContentCount first, so the table must already exist; returns true when
	 * at least one row for the category was removed.
	 */
	public boolean deleteContentCount(String cat)
	{
		return db.delete("ContentCount","category = ?",new String[] {String.valueOf(cat)})>0;
	}
	
	/**
	 * Column order is pre_total 0, new_total 1, category 2, country 3, and callers read by these
	 * indexes.
	 */
	public Cursor getContentCount(String cat)
	{
		db.execSQL("create table if not exists "+"ContentCount"+" (pre_total integer not null default 0,new_total integer,category text,country text);");
		Cursor mCursor = db.query("ContentCount",
								  new String[] {"pre_total","new_total","category","country"},
								   "category = ?",
								   new String[] {String.valueOf(cat)},
								   null,
								   null,
								   null,
								   null);
		if (mCursor != null) 
		{
			mCursor.moveToFirst();
		}
		return mCursor;
	}
	
	/**
	 * Changes only pre_total on every row of the category; a result of zero means no row exists
	 * yet.
	 */
	public int updateContentCount(int pre_total,String cat)
	{
		db.execSQL("create table if not exists "+"ContentCount"+" (pre_total integer not null default 0,new_total integer,category text,country text);");
		ContentValues args=new ContentValues();
		args.put("pre_total", pre_total);
		return db.update("ContentCount", args, "category=?", new String[] {String.valueOf(cat)});
	}
	
	/**
	 * language goes into the country column; no column is unique, so each call adds a row even for
	 * a category already present.
	 */
	public long insert_content_count(int pre_total,int new_total,String category,String language)
	{
		db.execSQL("create table if not exists "+"ContentCount"+" (pre_total integer not null default 0,new_total integer,category text,country text);");
		
		ContentValues initialValues = new ContentValues();
		initialValues.put("new_total", new_total);
		initialValues.put("pre_total", pre_total);
		initialValues.put("category", category);
		initialValues.put("country", language);
		return db.insert("ContentCount", null, initialValues);
	}
	
	/**
	 * One table per content list, named by table. language goes into the country column.
	 */
	public long insert_Content(String table,String Body,float ratings,String Author,int content_id,int raters,float pre_rating,String language,String tag,long upload_time)
	{
		// Columns declared long get SQLite NUMERIC affinity, so a float rating such as 3.5 stays
		// real while 4.0 may be stored as the integer 4.
		db.execSQL("create table if not exists "+quoteIdentifier(table)+" (_id integer primary key autoincrement, body text not null,content_id integer,ratings long,author text not null,raters integer,pre_rating long,country text,tag text,upload_time long);");
		ContentValues initialValues = new ContentValues();
		initialValues.put("body", Body);
		initialValues.put("ratings", ratings);
		initialValues.put("author", Author);
		initialValues.put("content_id", content_id);
		initialValues.put("raters", raters);
		initialValues.put("country", language);
		initialValues.put("tag", tag);
		initialValues.put("pre_rating", pre_rating);
		initialValues.put("upload_time", upload_time);
		return db.insert(quoteIdentifier(table), null, initialValues);
	}
	
	/**
	 * Sets the three rating fields on rows whose content_id matches and returns true if any
	 * changed; no create runs here, so the table must already exist.
	 */
	public boolean update_ratings(String table,int content_id,float ratings,int raters,float pre_rating)
	{
		ContentValues initialValues = new ContentValues();
		initialValues.put("ratings", ratings);
		initialValues.put("raters", raters);
		initialValues.put("pre_rating", pre_rating);
		return db.update(quoteIdentifier(table), initialValues,
				  "content_id ='"+content_id+"'", null)>0;
	} 
	
	public boolean update_name(int uid,String name)
	{
		ContentValues args=new ContentValues();
		args.put("name", name);
		return db.update("UserInfo", args,
						  "U_id ='"+uid+"'", null)>0;
	} 
		
	/**
	 * Returns U_id and name as columns 0 and 1; getUserInfo adds unique_id as column 2.
	 */
	public Cursor getUserID()
	{
		db.execSQL("create table if not exists "+"UserInfo"+" (U_id integer primary key,name text not null,unique_id text not null unique);");
		Cursor mCursor = 
				db.query("UserInfo", new String[] {"U_id","name"}, null,null,null,null,null,null);
		
		if (mCursor != null) 
		{
			mCursor.moveToFirst();
		}
		return mCursor;
	}
	
	public Cursor getUserInfo()
	{
		db.execSQL("create table if not exists "+"UserInfo"+" (U_id integer primary key,name text not null,unique_id text not null unique);");
		Cursor mCursor = 
				db.query("UserInfo", new String[] {"U_id","name","unique_id"}, null,null,null,null,null,null);
		
		if (mCursor != null) 
		{
			mCursor.moveToFirst();
		}
		return mCursor;
	}
	
	
	/**
	 * Cursor columns: body 0, ratings 1, author 2, content_id 3, raters 4, pre_rating 5, country
	 * 6, tag 7, upload_time 8; _id is not returned.
	 */
	public Cursor getContent(String table)
	{
		db.execSQL("create table if not exists "+quoteIdentifier(table)+" (_id integer primary key autoincrement, body text not null,content_id integer,ratings long,author text not null,raters integer,pre_rating long,country text,tag text,upload_time long);");
		Cursor mCursor = 
				db.query(quoteIdentifier(table), new String[] {"body","ratings","author","content_id","raters","pre_rating","country","tag","upload_time"}, null,null,null,null,null,null);
		if (mCursor != null) 
		{
			mCursor.moveToFirst();
		}
		return mCursor;
	}
	
}
