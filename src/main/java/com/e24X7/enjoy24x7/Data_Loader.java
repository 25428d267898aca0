/*
 * Holds one lazily created shared instance whose list of ContentObject is made empty on
 * construction and kept for the app's lifetime.
 */
package com.e24X7.enjoy24x7;

import java.util.ArrayList;

public class Data_Loader {
	
	ArrayList<ContentObject> contentList;
	static Data_Loader instance;
	
	
	public Data_Loader()
	{
		if(contentList==null)
			contentList = new ArrayList<ContentObject>();
	}
	
	
	public static Data_Loader getInstance()
	{
		if(instance==null)
			instance = new Data_Loader();
		return instance;
	}
}
