package com.e24X7.enjoy24x7;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.AsyncTaskLoader;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Dialog listing a user's rated categories with their average rating. The ViewSwitcher moves from
 * its loading view to the content with showNext.
 */
public class UploaderProfile extends DialogFragment implements
		LoaderManager.LoaderCallbacks<List<UploaderProfile.Uploader_activities_obj>> {

	/* Variable Declaration
	 * 
	*/
	
	UploaderProfileAdapter mAdapter;
	ListView mListView;
	/**
	 * Static because the static loader reads it on its background thread. It is set in
	 * onCreateView, which runs before onActivityCreated starts the loader.
	 */
	private static String uploader_id;
	private static boolean isError = false;
	
	TextView name;
	TextView _id;
	
	// Handler and Runnable to be used for dismissing the Dialog
	Handler mHandler;
	Runnable mRunnable;
	ViewSwitcher switcher;
	/**
	 * The whole last response, kept so onLoadFinished can read "name" from it.
	 */
	private static JSONObject lastResponse;

	// Object for one of the user's uploading activities

	public class Uploader_activities_obj {
		
	/* Object for holding the information about user's uploaded contents 
	 * 
	 * @param number of users who rated the content
	 * @param ratings
	 * 		- int denoting total ratings given by users
	 * @param Category which has been uploaded
	 * 
	*/
		
		int raters, ratings;
		String Category;

		// Constructor
		
		public Uploader_activities_obj(int raters, int ratings, String Category) {
			super();
			this.raters = raters;
			this.ratings = ratings;
			this.Category = Category;
		}

		// Return Ratings

		public int getRatings() {
			return ratings;
		}

		// Set Ratings
		public void setRatings(int ratings) {
			this.ratings = ratings;
		}

		// Return the number of raters

		public int getRaters() {
			return raters;
		}

		// set the number of raters

		public void setRaters(int raters) {
			this.raters = raters;
		}

		// Return Category

		public String getCategory() {
			return Category;
		}

		// set Category

		public void setCategory(String category) {
			Category = category;
		}

	}

	ArrayList<Uploader_activities_obj> uploaderActivities = new ArrayList<Uploader_activities_obj>();
	
	/* User's activity list are added into mListView
	 * 
	 * Uses an adapter named UploaderProfileAdapter where list of user's activities remains
	*/

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.uploader_profile, container, false);
		switcher = (ViewSwitcher) v.findViewById(R.id.profileSwitcher);
		// Requires a "user_id" argument. TopperListFragment supplies it when opening this dialog.
		uploader_id = getArguments().getString("user_id");
		mListView = (ListView) v.findViewById(R.id.catlist);
		name = (TextView) v.findViewById(R.id.name);
		_id = (TextView) v.findViewById(R.id.id);
		return v;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		mAdapter = new UploaderProfileAdapter(getActivity());
		mListView.setAdapter(mAdapter);
		getLoaderManager().initLoader(0, null, this);
		super.onActivityCreated(savedInstanceState);
	}

	@Override
	public Loader<List<Uploader_activities_obj>> onCreateLoader(int id, Bundle args) {
		return new User_ProfileLoader(getActivity());
	}

	@Override
	public void onLoadFinished(Loader<List<Uploader_activities_obj>> loader,
			List<Uploader_activities_obj> data) {
		if(isError){
			isError = false;
			show_Error();
		}
		else {

			// The host may be a ContentBodyActivity or a CategoryExplorer; any other host fails
			// the cast.
			if(ContentBodyActivity.class.isInstance(getActivity()))
				((ContentBodyActivity) getActivity()).error_msg.setVisibility(View.GONE);
			else
				((CategoryExplorer) getActivity()).error_msg.setVisibility(View.GONE);		}
		_id.setText(uploader_id);
		try{
			// A missing name or null response leaves the name text unchanged.
			name.setText(lastResponse.getString("name"));
		}catch(JSONException | NullPointerException e){}
		uploaderActivities.clear();
		uploaderActivities.addAll(data);
		switcher.showNext();
		mAdapter.notifyDataSetChanged();
	}

	@Override
	public void onLoaderReset(Loader<List<Uploader_activities_obj>> loader) {
	}

	void show_Error(){
		if(ContentBodyActivity.class.isInstance(getActivity()))
			((ContentBodyActivity) getActivity()).show_Error();
		else
			((CategoryExplorer) getActivity()).show_Error();
		 // dismiss() is posted rather than called here, because it commits a fragment transaction,
		 // which is not allowed from inside onLoadFinished.
		 mHandler = new Handler();
		 
		    // Define the Runnable to be used on the Handler's messageQueue...
		    mRunnable = new Runnable() {
		        @Override
		        public void run() {

		        	dismiss();

		        }
		    };
		    
		    // Add Runnable to the Handler's messageQueue...
		    mHandler.post(mRunnable);
	}
	
	@Override
	public void onPause() {
	    // Dismiss and remove runnable from the messageQueue when paused...
		super.onPause();
		// If a dismiss was posted, dismisses now and drops the queued runnable so it cannot run
		// after the pause.
		if(mRunnable != null && mHandler != null){
			dismiss();
			mHandler.removeCallbacks(mRunnable);
		}
	}
	class UploaderProfileAdapter extends BaseAdapter {

		private LayoutInflater mInflater;

		public UploaderProfileAdapter(Context context) {
			mInflater = LayoutInflater.from(context);
		}

		@Override
		public int getCount() {
			return uploaderActivities.size();
		}

		@Override
		public Object getItem(int position) {
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A ViewHolder keeps references to children views to avoid
			// unneccessary calls
			// to findViewById() on each row.
			ViewHolder holder;

			// When convertView is not null, we can reuse it directly, there is
			// no need
			// to re-inflate it. We only inflate a new View when the
			// convertView supplied
			// by ListView is null.
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.profile_list_inflate,
						parent, false);

				// Creates a ViewHolder and store references to the two children
				// views
				holder = new ViewHolder();

				holder.content_body = (TextView) convertView
						.findViewById(R.id.content_body);
				holder.rb = (RatingBar) convertView.findViewById(R.id.content_rating_bar);
				convertView.setTag(holder);

			} else {
				// Get the ViewHolder back to get fast access to the TextView
				// and the RatingBar.
				holder = (ViewHolder) convertView.getTag();
			}
			holder.content_body.setText(uploaderActivities.get(position)
					.getCategory());
			// Average rating of the category
			float rat = (float)uploaderActivities.get(position)
			.getRatings()/uploaderActivities.get(position)
			.getRaters();
			holder.rb.setNumStars(5);
			holder.rb.setRating(rat);

			return convertView;
		}

		class ViewHolder {
			TextView content_body;
			RatingBar rb;
		}
	}

	public static class User_ProfileLoader extends AsyncTaskLoader<List<Uploader_activities_obj>> {

		Context mContext;
		JSONParser jParser = new JSONParser();
		ArrayList<Uploader_activities_obj> temp = new ArrayList<Uploader_activities_obj>();
		String url_load_content = "https://app.example/classroom/get_ratinfo.php";
		List<Uploader_activities_obj> mdata;

		public User_ProfileLoader(Context context) {
			super(context);
		}

		@Override
		public List<Uploader_activities_obj> loadInBackground() {

			// Cleared at the start of each load, so only this request's failure and rows are reported.
			isError = false;
			temp.clear();
			
			Bundle params = new Bundle();
			params.putString("user_id", uploader_id);
			
			JSONObject jsons = jParser.makeHttpRequest(url_load_content, "POST",
					params, getContext());
			int success = 0;

			try {

				// Stored before parsing so the name is still available if "contents" fails. A null
				// response leaves lastResponse null and fails at getInt, which sets isError.
				lastResponse = jsons;
				
				// Checking for SUCCESS TAG s
				success = jsons.getInt("success");
				if (success == 1) {
					// products found
					// Getting Array of Categories
					JSONArray products = jsons.getJSONArray("contents");
					// looping through all products and storing each category in
					// the activities list
					for (int i = 0; i < products.length(); i++) {
						JSONObject c = products.getJSONObject(i);
						// The activity object is an inner class, so a throwaway UploaderProfile
						// instance is created only to construct it.
						temp.add(new UploaderProfile().new Uploader_activities_obj(c.getInt("raters"), c
								.getInt("ratings"), c.getString("category")));
		
					}
				}
			} catch (JSONException | NullPointerException e) {
				isError = true;
			}
			
			// On failure this returns whatever was parsed before the exception.
			return temp;
		}

		protected void onStartLoading() {
			if (mdata != null)
				deliverResult(mdata);
			if (takeContentChanged() || mdata == null) {
				forceLoad();
			}
		}

		@Override
		public void deliverResult(List<Uploader_activities_obj> data) {
			if (isReset()) {
				if (data != null) {
					onReleaseResources(data);
				}
			}
			List<Uploader_activities_obj> oldApps = data;
			mdata = data;

			if (isStarted())
				super.deliverResult(data);
			if (oldApps != null) {
				onReleaseResources(oldApps);
			}
		}
		
		@Override
		protected void onStopLoading() {
			// Attempt to cancel the Loader's load when stopLoading is called..
			cancelLoad();
		}

		@Override
		public void onCanceled(List<Uploader_activities_obj> data) {
			super.onCanceled(data);

			onReleaseResources(data);
		}

		@Override
		protected void onReset() {
			super.onReset();
			onStopLoading();

			if (mdata != null) {
				onReleaseResources(mdata);
				mdata = null;
			}
		}

		protected void onReleaseResources(List<Uploader_activities_obj> apps) {
			// For a simple List<> there is nothing to do. For something like a
			// Cursor, we will close it here..
			mdata = null;
		}
	}
}
