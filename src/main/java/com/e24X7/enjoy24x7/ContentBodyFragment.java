/*
 * Shows the items of the shared Data_Loader content list as swipeable pages, one ContentFragment
 * per list index, with previous and next menu actions, a delayed ad footer and, on each page,
 * rating, reporting, copying and sharing. The outer fragment owns the ViewPager and its adapter; a
 * page requested before the adapter exists is kept in the static contentIndex and applied in
 * onActivityCreated. Each ContentFragment reads its item by index from Data_Loader and sends
 * rating changes and reports as POST requests through JSONParser on background loaders. A
 * successful rating writes back into the list entry and into DBLoader.db. One static ActionMode is
 * shared by all pages, so only one contextual bar is open at a time, and it is closed whenever the
 * selected page changes.
 */
package com.e24X7.enjoy24x7;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.AsyncTaskLoader;
import android.support.v4.content.Loader;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.view.ActionMode;
import android.support.v7.widget.ShareActionProvider;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewSwitcher;

import java.lang.ref.WeakReference;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("NewApi")
public class ContentBodyFragment extends Fragment{
	
	MyAdapter mAdapter;
	ViewPager mPager;
	/**
	 * Current user id, shared by this fragment and every ContentFragment; 0 means no id is stored
	 * yet, and rating changes are then ignored.
	 */
	static int USER_ID = 0;
	/**
	 * Page to open once the adapter is created; displayPage sets it while mAdapter is still null.
	 */
	private static int contentIndex = 0;
	static String USER_ID_PREF = "USER_ID";
	View v;
	
	/**
	 * Used only to post and cancel the delayed ad runnable; handleMessage is empty, and the weak
	 * reference keeps the handler from holding the fragment.
	 */
	private final MyHandler mHandler = new MyHandler(this);
	Runnable adRunnable;
	
	/**
	 * Static, so the listener set through any instance is the one notified after a rating request
	 * finishes in Update_Ratings.
	 */
	private static OnContentRatingsUpdateListener mContentRatingsUpdateListener = null;

	public interface OnContentRatingsUpdateListener {
        public void onContentRatingsUpdate();
    }

    public void setOnContentRatingsUpdateListener(OnContentRatingsUpdateListener listener) {
    	mContentRatingsUpdateListener = listener;
    }
    /**
     * Holds the fragment only through a WeakReference and handles no messages, so posted runnables
     * are its only work.
     */
    private static class MyHandler extends Handler {
        private final WeakReference<ContentBodyFragment> mActivity; 

        public MyHandler(ContentBodyFragment dactivity) {
            mActivity = new WeakReference<ContentBodyFragment>(dactivity);
        }

        public void handleMessage(Message msg) {
        }
    }
    
	/**
	 * Runs after onCreateView, so mPager already exists; the adapter uses the child fragment
	 * manager because its pages are nested fragments.
	 */
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		
		mAdapter = new MyAdapter(getChildFragmentManager());
		mPager.setAdapter(mAdapter);
		// Applies a page requested through displayPage before the adapter existed, e.g.
		// displayPage(7) called early opens page 7 here.
		mPager.setCurrentItem(contentIndex);
		USER_ID = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext()).getInt(USER_ID_PREF, 0);
		setHasOptionsMenu(true);
		super.onActivityCreated(savedInstanceState);
	}
	
	/**
	 * Serves one ContentFragment per entry of Data_Loader's list, read live each time the pager
	 * asks.
	 */
	public class MyAdapter extends FragmentPagerAdapter {
		public MyAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public int getCount() {
			return Data_Loader.getInstance().contentList.size();
		}
		
		@Override
		public int getItemPosition(Object object) {
			// POSITION_NONE makes notifyDataSetChanged drop and rebuild every page, so a reloaded
			// list shows its new text instead of stale fragments.
			return POSITION_NONE;
		}

		@Override
		public Fragment getItem(int position) {
			// A page knows only its index; its data is looked up in the list at display time.
			return ContentFragment.newInstance(position);
		}

	}

	/**
	 * Moves one page forward unless the pager is on the last index; with 5 items and current item
	 * 4 nothing happens.
	 */
	void goNext(){
		if(mPager.getCurrentItem() != Data_Loader.getInstance().contentList.size()-1){
			mPager.setCurrentItem(mPager.getCurrentItem()+1);
		}
	}
	
	/**
	 * With no adapter yet the page is only stored for onActivityCreated; otherwise pages are
	 * rebuilt, the pager jumps, and the pending index is reset to 0 so a later recreation starts
	 * at the first page.
	 */
	void displayPage(int page){
		if(mAdapter == null){
			contentIndex = page;
		}
		else {
			mAdapter.notifyDataSetChanged();
			mPager.setCurrentItem(page);
			contentIndex = 0;
		}
	}
	
	/**
	 * Moves one page back unless already on page 0.
	 */
	void goPre(){
		if(mPager.getCurrentItem() != 0){
			mPager.setCurrentItem(mPager.getCurrentItem()-1);
		}
	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		inflater.inflate(R.menu.content_body_menu, menu);
	}

	/**
	 * Returns the superclass result even after handling pre or next, so these items are not
	 * reported as consumed here.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.menu_item_action_pre:
			goPre();
			break;
		case R.id.menu_item_action_next:
			goNext();
			break;
		default:
			break;
		}
		return super.onOptionsItemSelected(item);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
		v = inflater.inflate(R.layout.content_body_fragment, container, false);
		
		mPager = (ViewPager) v.findViewById(R.id.pager2);
		mPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

				@Override
				public void onPageScrolled(int arg0, float arg1, int arg2) {

				}

				@Override
				public void onPageSelected(int arg0) {
					
					// Ends the shared contextual bar so its copy, share or report actions, built
					// for the previous page's text, are not applied to the new page.
					if(mode != null){
						mode.finish();
					}
					
					// The title is set only when the host activity's local class name matches
					// ContentBodyActivity; for index 2 of 10 items it reads the spaces, 3, the
					// "of" string, then 10, and the subtitle shows that item's tag.
					if(getActivity().getLocalClassName().equalsIgnoreCase("ContentBodyActivity")){
						((ContentBodyActivity)getActivity()).getSupportActionBar().setTitle("  "+(arg0+1)+getResources().getString(R.string.of)+Data_Loader.getInstance().contentList.size());
						((ContentBodyActivity)getActivity()).getSupportActionBar().setSubtitle("  "+Data_Loader.getInstance().contentList.get(arg0).getTag());
					}
					
				}

				@Override
				public void onPageScrollStateChanged(int arg0) {

				}});
		
		return v;
	}
	
	/**
	 * Cancels the ad runnable if it has not run yet, so the ad is not added while the fragment is
	 * paused.
	 */
	@Override
	public void onPause() {
		super.onPause();
		
		/* Clean up ad stuff */
		if(adRunnable != null)
			mHandler.removeCallbacks(adRunnable);
	}
	
	@Override
	public void onResume() {
		// Each resume builds a new runnable that adds a new ad layout to ad_container one second
		// later.
		super.onResume();
		
		/* Add the ad to the view */
		adRunnable = new Runnable() {

			@Override
			public void run() {

				((FrameLayout)v.findViewById(R.id.ad_container)).addView(CommonAdFooter.getAdLayout(getActivity()));
				
			}
		};
		
		mHandler.postDelayed(adRunnable, 1000);
	
		// Makes sure the database is open before reading the user id from it.
		checkDB();
		// When no positive user id is stored, the id is copied from the first column of the
		// database cursor into preferences, and the cursor is closed either way.
		if(PreferenceManager.getDefaultSharedPreferences(getActivity()).getInt(USER_ID_PREF, 0) < 1){
			Cursor user_id =  DBLoader.db.getUserID();
			if(user_id != null){
				if(user_id.getCount() > 0){
					PreferenceManager.getDefaultSharedPreferences(getActivity()).edit().putInt(USER_ID_PREF, user_id.getInt(0)).commit();
				}
				user_id.close();
			}
		}
	}

	/**
	 * Creates a DBLoader when DBLoader.db is null, otherwise reopens it; any exception from open()
	 * is swallowed.
	 */
	void checkDB() {
		if (DBLoader.db == null) {
			new DBLoader(getActivity().getApplicationContext());
		} else {
			try {
				DBLoader.db.open();
			} catch (Exception e) {

			}
		}
	}
	
/**
 * The one contextual action mode shared by all pages; set by a long click on the text and cleared
 * in onDestroyActionMode.
 */
static ActionMode mode;
	
	/**
	 * One page: shows the body, the average rating and the user's own rating for list index mNum,
	 * and runs the rating and report requests for it.
	 */
	public static class ContentFragment extends Fragment{
		
		RatingBar User_Rating_Bar;
		TextView Content_Body, total_user_rat, your_rat, user_rating_text,user_uploader,total_user_text;
		int mNum = 0;
		ViewSwitcher switcher;
		View viewParent;
		RatingBar total_user_rating_bar;
		ShareActionProvider mShareActionProvider;
		
		/* Error handling */
		private boolean isError = false;
		
		RelativeLayout statusBar;
		
		/** Creates a new instance of class */
		static ContentFragment newInstance(int num){
			
			// The index travels as the "num" argument so it is still there when the framework
			// recreates the fragment.
			ContentFragment f = new ContentFragment();
			Bundle args = new Bundle();
			args.putInt("num", num);
			f.setArguments(args);
			return f;
		}
		
		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			// Without arguments the page falls back to index 0.
			mNum = getArguments() != null ? getArguments().getInt("num") : 0;
		}
		
		@Override
		public void onActivityCreated(Bundle savedInstanceState) {
			// Filling the views here works because onCreateView has already looked them up.
			displayContent(mNum);
			super.onActivityCreated(savedInstanceState);
		}
		
		@Override
		public View onCreateView(LayoutInflater inflater,
				ViewGroup container, Bundle savedInstanceState) {

			viewParent = inflater.inflate(R.layout.content_fragment, container, false);
			Content_Body = (TextView) viewParent.findViewById(R.id.content_body);
			switcher = (ViewSwitcher) viewParent.findViewById(R.id.profileSwitcher);
			total_user_text = (TextView) viewParent.findViewById(R.id.total_user_text);
			user_rating_text = (TextView) viewParent.findViewById(R.id.user_rating_text);
			user_uploader = (TextView) viewParent.findViewById(R.id.user_uploader);
			total_user_rat = (TextView) viewParent.findViewById(R.id.total_rating_point);
			your_rat = (TextView) viewParent.findViewById(R.id.user_rating_point);
			User_Rating_Bar = (RatingBar) viewParent.findViewById(R.id.user_rating_bar);
			statusBar = (RelativeLayout) viewParent.findViewById(R.id.statusBar);
			total_user_rating_bar = (RatingBar) viewParent.findViewById(R.id.total_user_rating_bar);
			
			Content_Body.setOnLongClickListener(new View.OnLongClickListener() {
				
				@Override
				public boolean onLongClick(View arg0) {
					
					// Returning false while a mode is open keeps a second contextual bar from
					// starting.
					if (mode != null) {
			            // Do nothing
			            return false;
			        }

			        // Start the CAB using the ActionMode.Callback mCallback
			        mode = ((ActionBarActivity)getActivity()).startSupportActionMode(mCallback);
			        
			        arg0.setSelected(true);
					
			        return true;
				}
			});
			
			// Every user change of the bar triggers a server update for this item.
			User_Rating_Bar.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {
				
				@Override
				public void onRatingChanged(RatingBar ratingBar, float rating,
						boolean fromUser) {
					
					// Re-reads the id each time, since it may have been stored after this page was
					// built.
					USER_ID = PreferenceManager.getDefaultSharedPreferences(getActivity()).getInt(USER_ID_PREF, 0);
					// Programmatic changes (fromUser false), such as setRating in displayContent
					// or a rollback after a failed request, return early, as do user changes while
					// no id is stored.
					if(USER_ID == 0 && fromUser){
						return;
					} else if(!fromUser)
						return;
					
					// Shows the switcher's second child until onLoadFinished switches back to
					// child 0.
					switcher.setDisplayedChild(1);
					// restartLoader with id 98 discards any earlier rating loader, so each change
					// runs a new request.
					getLoaderManager().restartLoader(98, null, new Update_Ratings());
					
				}
			});
			
			// Opens the uploader profile dialog, passing this item's author as the "user_id"
			// argument.
			user_uploader.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					
					UploaderProfile f = new UploaderProfile();
					Bundle b = new Bundle();
					b.putString("user_id", ""+Data_Loader.getInstance().contentList.get(mNum).getAuthor());
					
					f.setArguments(b);
					f.setStyle(DialogFragment.STYLE_NORMAL, android.R.style.Theme_Translucent_NoTitleBar);
					f.show(getFragmentManager(), "Uploader");
					
				}
			});
			
			return viewParent;
		}
		
		/**
		 * Same check as the outer fragment's checkDB: create the loader when DBLoader.db is null,
		 * else reopen and ignore failures.
		 */
		void checkDB() {
			if (DBLoader.db == null) {
				new DBLoader(getActivity().getApplicationContext());
			} else {
				try {
					DBLoader.db.open();
				} catch (Exception e) {

				}
			}
		}
		
		/**
		 * Forwards to the host activity, which is cast to CategoryExplorer whenever it is not a
		 * ContentBodyActivity.
		 */
		void show_Error(){
			
			if(ContentBodyActivity.class.isInstance(getActivity()))
				((ContentBodyActivity)getActivity()).show_Error();
			else
				((CategoryExplorer)getActivity()).show_Error();
		}
		
		/**
		 * Last rating known to be accepted for this item; the bar is reset to it when a request
		 * fails.
		 */
		private float old_ratings = 0;
		
		/**
		 * A negative index blanks every text, zeroes both bars and hides the status bar; any other
		 * index fills them from that list entry.
		 */
		public void displayContent(int ind) {
			
			if(ind < 0){
				
				Content_Body.setText("");
				total_user_text.setText("");
				user_rating_text.setText("");
				user_uploader.setText("");
				total_user_rat.setText("");
				your_rat.setText("");
				
				total_user_rating_bar.setRating(0);
				User_Rating_Bar.setRating(0);
				
				statusBar.setVisibility(View.GONE);
				
			} else {
				
				statusBar.setVisibility(View.VISIBLE);
				
				Content_Body.setText(Data_Loader.getInstance().contentList.get(ind).getContent_body());
				System.out.println(Data_Loader.getInstance().contentList.get(ind).getRatings() + "  "+ Data_Loader.getInstance().contentList.get(ind).getRaters());
				
				// Raters is clamped to 1 only for the division; e.g. ratings 14 over 4 raters
				// gives 3.5, shown as "3.50".
				float raters = Data_Loader.getInstance().contentList.get(ind).getRaters();
				if(raters == 0)
					raters = 1;
				
				float rat = (Data_Loader.getInstance().contentList.get(ind).getRatings()) / (raters);
				// With fewer than one rater the average is forced to 0, which leaves its text
				// blank below.
				if(Data_Loader.getInstance().contentList.get(ind).getRaters() < 1)
					rat = 0;
				
				total_user_text.setText(""+Data_Loader.getInstance().contentList.get(ind).getRaters());
				user_rating_text.setText(getResources().getString(R.string.u_rat));
				user_uploader.setText(getResources().getString(R.string.up_by)+Data_Loader.getInstance().contentList.get(ind).getAuthor());
				total_user_rating_bar.setRating(rat);
				
				// The user's earlier rating for this item; 0 leaves the your-rating text empty.
				old_ratings = Data_Loader.getInstance().contentList.get(ind).getPre_rating();
				User_Rating_Bar.setRating(old_ratings);
				
				
				if(rat != 0){
					total_user_rat.setText(String.format("%.2f",rat));
				} else
					total_user_rat.setText("");
				
				if(old_ratings != 0){
					your_rat.setText(""+Data_Loader.getInstance().contentList.get(ind).getPre_rating());
				} else
					your_rat.setText("");
			}
		}
		
		/**
		 * Category saved under "CAT" in default preferences, or empty when none is saved.
		 */
		String getCurrentCategory() {
	        return PreferenceManager.getDefaultSharedPreferences(getActivity())
	                .getString("CAT", "");
	    }
		
		/**
		 * Runs on the loader's background thread: posts the bar's value with category, user id and
		 * item id, and on success 1 stores the new rating, raters and total in the list entry and
		 * in the database.
		 */
		void changeRatings() {
			float rating = User_Rating_Bar.getRating();
			JSONParser jParser = new JSONParser();
			String add_ratings_url = "https://backend.example/classroom/add_ratings.php";
			Bundle params = new Bundle();
			params.putString("category", getCurrentCategory());
			params.putString("user_id", ""+USER_ID);
			params.putString("content_id", ""+Data_Loader.getInstance().contentList.get(mNum).getContent_id());
			params.putString("new_rating", ""+rating);
			
			JSONObject jsons = jParser.makeHttpRequest(add_ratings_url, "POST", params, getActivity().getApplicationContext());
			try {
				// A null response reaches the NullPointerException catch, so no reply and a failed
				// reply both roll the bar back and set isError.
				int success = jsons.getInt("success");
				if(success == 1){
					
					Data_Loader.getInstance().contentList.get(mNum).setPre_rating(rating);
					Data_Loader.getInstance().contentList.get(mNum).setRaters(jsons.getInt("new_raters"));
					Data_Loader.getInstance().contentList.get(mNum).setRatings(Float.parseFloat(jsons.getString("new_ratings")));
					// Average from the server's totals, e.g. new_ratings "21" with new_raters 5
					// gives 4.2.
					float rat = Float.parseFloat(jsons.getString("new_ratings")) / jsons.getInt("new_raters"); 
					// The accepted value becomes the rollback target for the next failed change.
					old_ratings = rating;
					checkDB();
					
					
					System.out.println(Data_Loader.getInstance().contentList.get(mNum).getContent_id() +" "+ jsons.getString("new_ratings") + " " + rat +"d "+(long)Float.parseFloat(jsons.getString("new_ratings")));
					System.out.println(DBLoader.db.update_ratings(getCurrentCategory(), Data_Loader.getInstance().contentList.get(mNum).getContent_id(),  Float.parseFloat(jsons.getString("new_ratings")), jsons.getInt("new_raters"), rating));
					
					total_user_rating_bar.setRating(rat);
					
				} else {
					User_Rating_Bar.setRating(old_ratings);
					isError = true;
				}
			} catch (JSONException e) {
				User_Rating_Bar.setRating(old_ratings);
				isError = true;
				e.printStackTrace();
			} catch (NullPointerException e){
				User_Rating_Bar.setRating(old_ratings);
				isError = true;
			}
			
		}
		
		/**
		 * Report text typed in the dialog; written on the click and read later by the
		 * SendReportMsg loader.
		 */
		String reportString = "";
		
		/**
		 * Sends reportString in the background and toasts the result once the loader finishes.
		 */
		class SendReportMsg implements LoaderManager.LoaderCallbacks<Boolean>{

			@Override
			public Loader<Boolean> onCreateLoader(int arg0, Bundle arg1) {
				AsyncTaskLoader<Boolean> loader =  new AsyncTaskLoader<Boolean>(ContentFragment.this.getActivity()){

					@Override
					public Boolean loadInBackground() {
						
						return sendReport(reportString);
						
					}
					
				};
				// forceLoad starts the work immediately, since nothing else would trigger this
				// loader to load.
				loader.forceLoad();
				return loader;
			}

			@Override
			public void onLoadFinished(Loader<Boolean> arg0, Boolean isSent) {
				
				((ActionBarActivity)getActivity()).setSupportProgressBarIndeterminateVisibility(false);
				
				// isSent comes from sendReport, so it is true only for a success value of 1.
				if(isSent)
					Toast.makeText(ContentFragment.this.getActivity(), ContentFragment.this.getActivity().getResources().getString(R.string.sending_ok), Toast.LENGTH_LONG).show();
				else
					Toast.makeText(ContentFragment.this.getActivity(), ContentFragment.this.getActivity().getResources().getString(R.string.sending_failed), Toast.LENGTH_LONG).show();
			}

			@Override
			public void onLoaderReset(Loader<Boolean> arg0) {
				
			}

		}
		
		/**
		 * Shows a dialog with a text field; an empty report keeps the dialog open with a hint, any
		 * other text starts the send loader.
		 */
		void report_Content(){
			
			LayoutInflater factory = LayoutInflater.from(getActivity());
			final View textEntryView = factory.inflate(R.layout.alert_dialog_text_entry, ((ViewGroup)viewParent.getRootView()), false);
			final EditText rep = (EditText)textEntryView.findViewById(R.id.report_edit);
			
			// The positive button gets a null listener here and its real one in onShow, because
			// the builder's button would dismiss the dialog even on empty input.
			final AlertDialog d = new AlertDialog.Builder(getActivity())
		    .setTitle(getResources().getString(R.string.report1))
		    .setView(textEntryView)
		    .setPositiveButton(R.string.report, null)
		    .setNegativeButton(R.string.cancel, null)
		    .create();
			
			d.setOnShowListener(new DialogInterface.OnShowListener() {

				@Override
				public void onShow(DialogInterface dialog) {
					
					Button b = d.getButton(AlertDialog.BUTTON_POSITIVE);
					b.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View view) {
							reportString = rep.getText().toString();
							if(reportString == null || reportString.isEmpty()){
								Toast.makeText(getActivity(), getActivity().getResources().getString(R.string.report_reson), Toast.LENGTH_LONG).show();
							} else {
								((ActionBarActivity)getActivity()).setSupportProgressBarIndeterminateVisibility(true);
								// Loader id 50 is restarted so every report runs a new request
								// with the current text.
								ContentFragment.this.getLoaderManager().restartLoader(50, null, new SendReportMsg());
								d.dismiss();
							}
						}
					});
				}
			});
			
			d.show();
		}
	    
	    
	  //Report
	  		boolean sendReport(String report){
	  			// Posts the category, item id, item body and report text; it returns true only
	  			// when the reply has success 1, and false for a null reply, a JSON error or any
	  			// other value.
	  			JSONParser jParser = new JSONParser();
	  			String report_content = "https://backend.example/classroom/report_content.php";
	  			Bundle params = new Bundle();
	  			params.putString("category", getCurrentCategory());
	  			params.putString("content_id", ""+Data_Loader.getInstance().contentList.get(mNum).getContent_id());
	  			params.putString("body", ""+Data_Loader.getInstance().contentList.get(mNum).getContent_body());
	  			params.putString("report", report);
	  			
	  			JSONObject object = jParser.makeHttpRequest(report_content, "POST", params, getActivity().getApplicationContext());
	  			try {
					int success = object.getInt("success");
					if(success == 1)
						return true;
				} catch (JSONException e) {
					e.printStackTrace();
				} catch (NullPointerException e){
					
				}
	  			
	  			return false;
	  		}
		
	  		/**
	  		 * Builds a plain text send intent carrying this item's body and finishes the shared
	  		 * action mode if one is recorded.
	  		 */
	  		final Intent getShareIntent(){
	  			String shareBody = Data_Loader.getInstance().contentList.get(mNum).getContent_body();
	  	        Intent intent = new Intent(android.content.Intent.ACTION_SEND);
	  	        intent.setType("text/plain");
	  	        intent.putExtra(Intent.EXTRA_SUBJECT, "Via Enjoy 24X7 ");
	  	        intent.putExtra(Intent.EXTRA_TEXT, shareBody);
	  	        if(mode != null)
	  	        	mode.finish();
	  	        
	  	        return intent;
	  		}
		
		/**
		 * Callback for the contextual bar that offers share, copy and report for this page's text.
		 */
		ActionMode.Callback mCallback = new ActionMode.Callback() {

	        // Called when the action mode is created; startActionMode() was called
	        @Override
	        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
	            // Inflate a menu resource providing context menu items
	            MenuInflater inflater = mode.getMenuInflater();
	            inflater.inflate(R.menu.contextual, menu);
	            MenuItem shareItem = menu.findItem(R.id.action_share);
	            // The share provider gets its intent once, when the mode is created.
	            mShareActionProvider = (ShareActionProvider) MenuItemCompat.getActionProvider(shareItem);
	            mShareActionProvider.setShareIntent(getShareIntent());
	            return true;
	        }

	        // Called each time the action mode is shown. Always called after onCreateActionMode, but
	        // may be called multiple times if the mode is invalidated.
	        @Override
	        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
	            return false; // Return false if nothing is done
	        }

	        // Called when the user selects a contextual menu item
	        @SuppressWarnings("deprecation")
			@Override
	        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
	            switch (item.getItemId()) {
	                case R.id.copy:
	                	
	                	// Before Honeycomb the old text clipboard copies the list entry's body;
	                	// later versions copy the shown TextView text as a ClipData.
	                	if(android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.HONEYCOMB){
	                		android.text.ClipboardManager clipboard = (android.text.ClipboardManager) getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
		                	clipboard.setText(Data_Loader.getInstance().contentList.get(mNum).getContent_body());
	                	} else {
	                		
	                		android.content.ClipboardManager clipboard = (android.content.ClipboardManager) getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
	                		ClipData clip = ClipData.newPlainText("simple text", Content_Body.getText().toString());
	                		clipboard.setPrimaryClip(clip);
	                		
	                	}
	                	
	                    break;
	                case R.id.report:
	                	report_Content();
	                	break;
	                default:
	                    break;
	            }
	            // Any chosen item closes the bar, which also clears the shared mode through
	            // onDestroyActionMode.
	            mode.finish(); // Action picked, so close the CAB
	            return false;
	        }

	        // Called when the user exits the action mode
	        @Override
	        public void onDestroyActionMode(ActionMode mode) {
	            // Clearing the static field lets the next long click start a new mode.
	            ContentBodyFragment.mode = null;
	        }
	    };
	    
	    /**
	     * Runs changeRatings in the background; the loader result is always false, so the outcome
	     * is carried by isError instead.
	     */
	    class Update_Ratings implements LoaderManager.LoaderCallbacks<Boolean>{

			@Override
			public Loader<Boolean> onCreateLoader(int arg0, Bundle arg1) {
				AsyncTaskLoader<Boolean> loader =  new AsyncTaskLoader<Boolean>(getActivity()){

					@Override
					public Boolean loadInBackground() {
						
						changeRatings();
						
						return false;
					}
					
				};
				loader.forceLoad();
				return loader;
			}

			@Override
			public void onLoadFinished(Loader<Boolean> arg0, Boolean arg1) {
				// Switches back to the first child whatever the outcome.
				switcher.setDisplayedChild(0);
				
				// The listener hears of every finished request, successful or not.
				if(ContentBodyFragment.mContentRatingsUpdateListener != null) {
					ContentBodyFragment.mContentRatingsUpdateListener.onContentRatingsUpdate();
				}
				
				// The flag is reset before showing the error so the next request starts clean.
				if(isError){
				
					isError = false;
					show_Error();
					
				} else {
					
					// Recomputes the average from the values changeRatings stored in the list
					// entry.
					float rat = (Data_Loader.getInstance().contentList.get(mNum).getRatings()) / (Data_Loader.getInstance().contentList.get(mNum).getRaters());
					total_user_rat.setText(String.format("%.2f",rat));
					your_rat.setText(""+Data_Loader.getInstance().contentList.get(mNum).getPre_rating());
					user_rating_text.setText(getResources().getString(R.string.u_rat));
					total_user_text.setText(""+Data_Loader.getInstance().contentList.get(mNum).getRaters());
					
					// Hides the host activity's error message after a success, using the same host
					// casts as show_Error.
					if(ContentBodyActivity.class.isInstance(getActivity()))
						((ContentBodyActivity)getActivity()).error_msg.setVisibility(View.GONE);
					else
						((CategoryExplorer)getActivity()).error_msg.setVisibility(View.GONE);
					
				}
			}

			@Override
			public void onLoaderReset(Loader<Boolean> arg0) {
				
			}

		}//Update_Ratings
	}
}
