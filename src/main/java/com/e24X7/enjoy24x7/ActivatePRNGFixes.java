/*
 * Calls PRNGFixes.apply() once when the application process is created.
 */
package com.e24X7.enjoy24x7;

import android.app.Application;

public class ActivatePRNGFixes extends Application {
	
	public void onCreate(){
		PRNGFixes.apply();
	}
}
