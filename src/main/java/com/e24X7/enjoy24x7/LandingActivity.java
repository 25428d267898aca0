/*
 * Launch screen that decides, from the local database and saved preferences, which of three
 * fragments fills the fragment container: an agreement screen, a user-verification form, or the
 * category list with an ad footer. The agreement and verification fragments call back into this
 * activity through their listener interfaces. Each callback moves the flow one step forward by
 * showing the next fragment. The ad footer is inserted one second after it is requested, through a
 * handler. A pending insert is cancelled on pause and requested again on restart.
 */
package com.e24X7.enjoy24x7;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBarActivity;
import android.util.DisplayMetrics;
import android.view.Menu;
import android.view.MenuItem;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.google.android.gms.ads.AdView;

import java.lang.ref.WeakReference;

public class LandingActivity extends ActionBarActivity implements
		Eula_Fragement.OnAgreementListener, NewUser.OnUserVerifyListener {

	/**
	 * Preference key under which a user id read from the database is mirrored.
	 */
	private static String USER_ID_PREF = "USER_ID";
	/**
	 * Pixels per density-independent pixel, set in onCreate as densityDpi / 160; for example, 320
	 * dpi gives 2.0.
	 */
	float logicalDensity = 1f;
	final DisplayMetrics displayMetrics = new DisplayMetrics();

	Categories catFragment;
	NewUser newUser;

	MenuItem help;
	AdView adView;
	/**
	 * Keeps only a weak reference to the activity and is used here just to post and cancel the
	 * delayed ad insertion.
	 */
	private final MyHandler mHandler = new MyHandler(this);

	/**
	 * When no shared DBLoader.db exists, a DBLoader is constructed with the application context;
	 * otherwise the existing one is reopened and any failure is ignored.
	 */
	void checkDB() {
		if (DBLoader.db == null)
			new DBLoader(getApplicationContext());
		else
			try {
				DBLoader.db.open();
			} catch (Exception e) {
			}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// A window feature must be requested before setContentView, so this call has to stay ahead
		// of it.
		this.supportRequestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);

		getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
		setContentView(R.layout.activity_main);

		// Example: 480 dpi yields 3.0, so the logo below is scaled to 108 by 108 pixels.
		logicalDensity = displayMetrics.densityDpi / 160f;

		try {
			CommonAdFooter.mAdView = null;
		} catch (Exception e) {
		}

		checkConnection(getApplicationContext());

		getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		getSupportActionBar().setDisplayShowHomeEnabled(true);
		getSupportActionBar().setDisplayUseLogoEnabled(true);
		getSupportActionBar().setLogo(
				new BitmapDrawable(getResources(),
						Bitmap.createScaledBitmap(
								((BitmapDrawable) getResources().getDrawable(
										R.drawable.logo)).getBitmap(),
								(int) (logicalDensity * 36),
								(int) (logicalDensity * 36), true)));
		getSupportActionBar().setTitle("  " + getString(R.string.app_name));

		// State 0 shows the agreement, 1 the verification form, and 2 the categories; only state 2
		// requests the ad footer.
		int state = initFrag();
		if (state == 0) {
			Eula_Fragement f = new Eula_Fragement();
			getSupportFragmentManager().beginTransaction()
					.replace(R.id.fragment_container, f).commit();
			f.setOnAgreementListener(this);
		}
		if (state == 1) {
			newUser = new NewUser();
			FragmentTransaction t = getSupportFragmentManager()
					.beginTransaction();
			t.replace(R.id.fragment_container, newUser);
			t.commit();
			newUser.setOnUserVerifyListener(this);
		} else if (state == 2) {
			catFragment = new Categories();
			getSupportFragmentManager().beginTransaction()
					.replace(R.id.fragment_container, catFragment).commit();
			addAdView();
		}
	}

	/*
	 * 0 - firsttime 1 - not registered 2 - fully registered
	 */
	int initFrag() {
		// A database user id above 999 wins and is copied to preferences, giving 2; otherwise the
		// stored isAgree flag gives 1, and with neither the result is 0. Example: id 1000 gives 2;
		// id 42 with isAgree set gives 1; id 42 without it gives 0. The cursor is closed on every
		// path.
		boolean exists = false;
		checkDB();
		Cursor c = DBLoader.db.getUserID();
		if (c != null && c.getCount() > 0 && c.getInt(0) > 999) {
			// update user id to the preference
			PreferenceManager
					.getDefaultSharedPreferences(getApplicationContext())
					.edit().putInt(USER_ID_PREF, c.getInt(0)).commit();
			exists = true;
		} else if (PreferenceManager.getDefaultSharedPreferences(
				getApplicationContext()).getBoolean("isAgree", false)) {
			exists = false;
		} else {
			if (c != null)
				c.close();
			return 0;
		}
		if (c != null)
			c.close();

		return exists ? 2 : 1;
	}

	/**
	 * Only warns with a toast when no network is active or connecting; startup continues either
	 * way.
	 */
	private void checkConnection(Context mContext) {
		ConnectivityManager cm = (ConnectivityManager) mContext
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
		boolean isConnected = activeNetwork != null
				&& activeNetwork.isConnectedOrConnecting();
		if (!isConnected) {
			Toast.makeText(mContext, R.string.no_network_connection_toast,
					Toast.LENGTH_LONG).show();
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		getMenuInflater().inflate(R.menu.main_menu, menu);
		help = menu.findItem(R.id.action_help);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.action_help:
			HelpDialog frag = new HelpDialog();
			frag.setStyle(DialogFragment.STYLE_NORMAL,
					android.R.style.Theme_Translucent_NoTitleBar);
			frag.show(getSupportFragmentManager(), "help");
			break;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Saving isAgree first means any later initFrag returns at least 1, so the agreement is not
	 * shown again.
	 */
	@Override
	public void onAgreementClicked() {
		// store in preference
		PreferenceManager.getDefaultSharedPreferences(getApplicationContext())
				.edit().putBoolean("isAgree", true).commit();
		newUser = new NewUser();
		getSupportFragmentManager().beginTransaction()
				.replace(R.id.fragment_container, newUser).commit();
		newUser.setOnUserVerifyListener(this);
	}

	@Override
	protected void onRestart() {
		// Requests the footer again because onPause cancels any insert still pending.
		addAdView();
		super.onRestart();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Closes the shared database and resets the footer height, so the next container starts
		// with no reserved space.
		DBLoader.db.close();
		CommonAdFooter.height = 0;
	}

	Runnable adRunnable;

	/**
	 * Reserves the container's minimum height using the last known footer height, then posts the
	 * actual insert one second later. The runnable is kept in adRunnable so that onPause can
	 * cancel it.
	 */
	void addAdView() {
		FrameLayout adContainer = (FrameLayout) findViewById(R.id.ad_container);
		adContainer.setMinimumHeight(CommonAdFooter.height);
		adRunnable = new Runnable() {
			@Override
			public void run() {
				((FrameLayout) findViewById(R.id.ad_container))
						.addView(CommonAdFooter.getAdLayout(LandingActivity.this));
			}
		};
		mHandler.postDelayed(adRunnable, 1000l);
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (adRunnable != null)
			mHandler.removeCallbacks(adRunnable);
	}

	@Override
	public void onReceiveUserVerification() {
		// Rechecks the state instead of trusting the callback: the category list and ad appear
		// only once a user id above 999 is in the database.
		if (initFrag() == 2) {
			catFragment = new Categories();
			getSupportFragmentManager().beginTransaction()
					.replace(R.id.fragment_container, catFragment).commit();
			addAdView();
		}
	}

	/**
	 * The weak reference stops a delayed message from keeping a destroyed activity reachable.
	 * handleMessage is empty because only posted runnables go through this handler.
	 */
	private static class MyHandler extends Handler {
		private final WeakReference<LandingActivity> mActivity;

		public MyHandler(LandingActivity dactivity) {
			mActivity = new WeakReference<LandingActivity>(dactivity);
		}

		@Override
		public void handleMessage(Message msg) {
		}
	}
}
