/*
 * Construction opens a DBAdapter on the application context and keeps it in static fields shared
 * by other classes.
 */
package com.e24X7.enjoy24x7;

import android.content.Context;

public class DBLoader {

	Context mContext;
	static DBAdapter db;
	 static  boolean  dbopen=false;
	public DBLoader(Context ctx) {
		this.mContext = ctx;
		db=new DBAdapter(mContext.getApplicationContext());
		try {
			db.open();
		} catch (Exception e) {
		}
		 dbopen=true;
	}
}
