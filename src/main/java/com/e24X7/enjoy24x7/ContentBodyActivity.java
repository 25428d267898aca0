/*
 * Shows one content item, chosen by an index passed in the intent extras, and hands the page
 * rendering to ContentBodyFragment. The action bar shows "n of total", the item's tag, and a logo
 * taken from the current category's asset image. Data_Loader's shared contentList supplies the
 * count and the tag. A footer view works as a short-lived error banner: show_Error reveals it and
 * schedules it to hide after 3.5 seconds, and onPause hides it and cancels that pending hide.
 */
package com.e24X7.enjoy24x7;

import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.ActionBarActivity;
import android.util.DisplayMetrics;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;

import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;

public class ContentBodyActivity extends ActionBarActivity {
	ContentBodyFragment contentBodyFragment;
	float logicalDensity = 1.0f;
	final DisplayMetrics displayMetrics = new DisplayMetrics();
	int index = 0;
	View error_msg;
	Runnable showErrorRunnable;
	Handler mHandler = new Handler();
	@Override
	protected void onResume() {
	     super.onResume();

    
	}
	@Override
	public void onCreate(final Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		supportRequestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);

		getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
		setContentView(R.layout.content_body_activity);
		// densityDpi divided by 160 gives the dp-to-pixel factor; at 320 dpi this is 2.0, so the
		// 36-unit logo becomes 72 pixels.
		logicalDensity = displayMetrics.densityDpi / 160.0f;
		contentBodyFragment = (ContentBodyFragment) getSupportFragmentManager()
				.findFragmentById(R.id.cotent_body);

		error_msg = findViewById(R.id.footer_layout);
		// getExtras() is used directly, so the launching intent must carry extras, and index must
		// fall within contentList for the subtitle lookup below.
		index = getIntent().getExtras().getInt("index", 0);

		getSupportActionBar().setDisplayShowHomeEnabled(true);
		getSupportActionBar().setDisplayUseLogoEnabled(true);
		// The asset name is the stored category, lowercased under the English locale so
		// locale-specific casing cannot alter it, plus ".png".
		getSupportActionBar().setLogo(
				new BitmapDrawable(getResources(), getImage(getCurrentCategory()
						.toLowerCase(Locale.ENGLISH) + ".png")));
		// The title shows a 1-based position: index 2 with 10 items gives "  3", then the "of"
		// string, then "10".
		getSupportActionBar().setTitle(
				"  "
						+ (index + 1)
						+ this.getResources().getString(R.string.of)
						+ Data_Loader.getInstance().contentList.size());
		getSupportActionBar().setSubtitle(
				"  " + Data_Loader.getInstance().contentList.get(index).getTag());
		contentBodyFragment.displayPage(index);

	}

	String getCurrentCategory() {
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(this);
		return prefs.getString("CAT", "");
	}

	public void onClickClose(View view) {
		error_msg.setVisibility(View.GONE);
	}

	void show_Error() {
		error_msg.setVisibility(View.VISIBLE);
		// The field keeps this runnable so onPause can remove the pending hide before it runs.
		showErrorRunnable = new Runnable() {
		    @Override
		    public void run() {
		    	error_msg.setVisibility(View.GONE);
		    }
		};

		mHandler.postDelayed(showErrorRunnable, 3500);
	}

	@Override
	protected void onPause() {

		super.onPause();
		 error_msg.setVisibility(View.GONE);
			if(showErrorRunnable != null)
			{
				mHandler.removeCallbacks(showErrorRunnable);
			}
	}
	
	
	@Override
	protected void onDestroy(){
		
		// Clears the shared flag that ContentListFragment reads.
		ContentListFragment.startLoader = false;
		super.onDestroy();
	}
	/**
	 * Opens the named asset and falls back to place_holder.png when opening fails or the stream
	 * reports no available bytes. It then decodes the image and scales it to a 36 by 36
	 * logical-unit square. An IOException returns whatever b holds at that point.
	 */
	private Bitmap getImage(String path) {
		AssetManager mngr = getAssets();
		InputStream in = null;
		Bitmap b = null;
		try {
			try
			{
				in = mngr.open(path);
			}catch(Exception e)
			{
				in = mngr.open("place_holder.png");
			}
			
			if(in == null || in.available() == 0)
			{
				if(in != null)
					in.close();
				in = mngr.open("place_holder.png");
			}
			b = BitmapFactory.decodeStream(in);
			in.close();
			b = Bitmap.createScaledBitmap(b, (int)(36.f*logicalDensity), (int)(36.f*logicalDensity), true);

		} catch (final IOException e) {

		}

		return b;
	}
	@Override
	public boolean onCreateOptionsMenu(final  Menu menu){
		super.onCreateOptionsMenu(menu);
		 MenuInflater inflater = getMenuInflater();
		     inflater.inflate(R.menu.common_menu, menu);
		     return true;
	}
	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
	    
	    // The help item opens a translucent, title-less HelpDialog; every item still goes on to
	    // the superclass handler.
	    switch (item.getItemId()) {
	        
	        case R.id.action_help:
	        	HelpDialog frag = new HelpDialog();
	        	frag .setStyle(	DialogFragment.STYLE_NORMAL, android.R.style.Theme_Translucent_NoTitleBar);
	        	frag.show(getSupportFragmentManager(), "help");
	        	break;
	       
	    }
	    return super.onOptionsItemSelected(item);
	}

}
