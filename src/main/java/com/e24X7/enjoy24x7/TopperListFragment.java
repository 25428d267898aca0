package com.e24X7.enjoy24x7;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.ListFragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.AsyncTaskLoader;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.ViewFlipper;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Shows the toppers list. The ViewFlipper shows child 2 while loading, child 0 when there are rows
 * and child 1 when the list is empty.
 */
public class TopperListFragment extends ListFragment implements AdapterView.OnItemClickListener,
          LoaderManager.LoaderCallbacks<List<TopperObject>> {

	/* Variable declaration */
	
	private static int USER_ID = 0;
	private static String USER_ID_PREF = "USER_ID";
	private static String lang = "LANGUAGE";
	private static String defLang = "English";
	/**
	 * Both flags are static so the static loader can set isError on its background thread.
	 * onLoadFinished reads and clears it. doNot_showError keeps the error message hidden unless
	 * the user asked for a reload by tapping.
	 */
	private static boolean isError = false, doNot_showError = true;

	/*****************************************************************
	 * Topper object list and list adapter 
	 ******************************************************************/

	ArrayList<TopperObject> toppersList = new ArrayList<TopperObject>();
	TopperObjectAdapter mListAdapter;
	ViewFlipper switcher;
	TextView tap;

	/******************************************************************* 
	 * Main body of the fragment **********************************************************************/
	/* Overridden method of the ListFragment class
	 * 
	 * Saves the state by calling super 
	 */
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}

	/* Overridden method of the ListFragment class
	 * 
	 * Sets up the fragment body and assigns
	 * 		- an adapter TopperObjectAdapter for list view
	 * 		- onClickListener for user profile
	 * 		- onClickListener for reloading the list
	 */

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		mListAdapter = new TopperObjectAdapter(getActivity());
		setListAdapter(mListAdapter);
		// Shows the loading child before the loader starts, so it stays visible until
		// onLoadFinished switches children.
		switcher.setDisplayedChild(2);
		getLoaderManager().initLoader(0, null, this);
		getListView().setOnItemClickListener(
				new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, View view,
							int pos, long id) {
						UploaderProfile profile = new UploaderProfile();
						Bundle args = new Bundle();

						// pos indexes toppersList directly, because the adapter draws rows from
						// this same list in the same order.
						args.putString("user_id", toppersList.get(pos)
								.getAuthor());
						profile.setArguments(args);
						profile.setStyle(DialogFragment.STYLE_NORMAL,
								android.R.style.Theme_Translucent_NoTitleBar);
						profile.show(getFragmentManager(), "aa");
					}
				});
		
		tap.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				// Lets the next finished load show an error. onLoadFinished sets the flag back to
				// true after that one load.
				doNot_showError = false;
				switcher.setDisplayedChild(2);
				getLoaderManager().restartLoader(0, null, TopperListFragment.this);
			}
		});
	}

	/* Overridden method of the Fragment class
	 * 
	 * Creates the fragment view
	 */
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View mLayout = inflater.inflate(R.layout.topper, container, false);
		switcher = (ViewFlipper) mLayout.findViewById(R.id.profileSwitcher);
		tap = (TextView) mLayout.findViewById(R.id.tap);
		return mLayout;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
	}

	/***********************************************************************
	 * Loader callbacks
	 *************************************************************************/

	/* Overridden method of the LoaderCallbacks class */

	@Override
	public Loader<List<TopperObject>> onCreateLoader(int id, Bundle args) { 

		// Passes the application context so the loader does not hold the activity. The index 0 is
		// only stored in ind.
		return new TopperObjectLoader(getActivity().getApplicationContext(), 0);
	}

	/*
	 * Overridden method of the LoaderCallbacks class where the data is added to
	 * the list view of the fragment and adapter is notified. 
	 * This method also causes
	 * the ProgressBar to vanish and ListView to show up
	 */
	@Override
	public void onLoadFinished(Loader<List<TopperObject>> loader,
			List<TopperObject> data) {
		toppersList.clear();
		toppersList.addAll(data);
		mListAdapter.notifyDataSetChanged();
		if(toppersList.size() > 0)
			switcher.setDisplayedChild(0);
		else 
			switcher.setDisplayedChild(1);
		// The error flag is used once and cleared, so a later load starts without it. Both
		// branches assume the host activity is a CategoryExplorer; any other host fails the cast.
		if(isError){
			isError = false;
			if(!doNot_showError){
				show_Error();
			}
			doNot_showError = true;
		}
		else {
			((CategoryExplorer) getActivity()).error_msg.setVisibility(View.GONE);
		}
	}

	/* Overridden method of the LoaderCallbacks class */
	
	@Override
	public void onLoaderReset(Loader<List<TopperObject>> loader) {
	}
	

	void show_Error(){
		((CategoryExplorer) getActivity()).show_Error();
	}

	/*****************************************************************
	 * TopperObjectAdapter class *******************************************************************/

	class TopperObjectAdapter extends BaseAdapter {
		// Adapter over the toppers list
		private LayoutInflater mInflater;

		public TopperObjectAdapter(Context context) {
			mInflater = LayoutInflater.from(context);
		}

		@Override
		public int getCount() {
			return toppersList.size();
		}

		@Override
		public Object getItem(int position) {
			// Returns the position rather than the row object, so callers read toppersList
			// themselves.
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		// Creates the view for the item position of the list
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
				convertView = mInflater.inflate(R.layout.topper_list_inflate,
						parent, false);

				// Creates a ViewHolder and stores references to the children
				// views
				holder = new ViewHolder();
				holder.content_body = (TextView) convertView
						.findViewById(R.id.content_body);
				holder.pos = (TextView) convertView.findViewById(R.id.pos);
				holder.content_time = (TextView) convertView
						.findViewById(R.id.content_time);
				holder.content_tag = (TextView) convertView
						.findViewById(R.id.content_tag);
				holder.rb = (RatingBar) convertView
						.findViewById(R.id.content_rating_bar);
				convertView.setTag(holder);

			} else {
				// Get the ViewHolder back to get fast access to the child views
				holder = (ViewHolder) convertView.getTag();
			}
			holder.pos.setText(""
					+ (toppersList.get(position).get_id() < 10 ? ""
							+ toppersList.get(position).get_id()
							: toppersList.get(position).get_id()));
			holder.content_body.setText(toppersList.get(position).getName());
			// One decimal place, e.g. 3.46 shows as "3.5" and 4 shows as "4.0".
			DecimalFormat df = new DecimalFormat("0.0");

			float number = toppersList.get(position).getTotal_ratings();
			holder.content_time.setText(df.format(number));
			holder.content_tag.setText(toppersList.get(position).getAuthor());
			holder.rb.setNumStars(5);
			// total_ratings goes onto the 5-star bar unscaled.
			holder.rb.setRating(toppersList.get(position).getTotal_ratings());

			// Highlights the row of the current user
			if (Integer.parseInt(toppersList.get(position).getAuthor()) == USER_ID) {
				convertView.setBackgroundColor(Color.GRAY);
			} else
				convertView.setBackgroundResource(0);

			return convertView;
		}

		/*
		 * To avoid unnecessary calls to findViewById() on each row, which is
		 * expensive, we save references to the views. In this ViewHolder class
		 * we store references to the views of the row. These
		 * views will change for each row.
		 */
		class ViewHolder {
			TextView content_body;
			TextView content_time;
			TextView pos;
			TextView content_tag;
			RatingBar rb;
		}
	}

	/* Custom class derived from AsyncTaskLoader class 
	 * 
	 * Overrides the onStartLoading(), loadInBackground(), and onStopLoading()
	 * methods of AsyncTaskLoader
	*/

	public static class TopperObjectLoader extends
			AsyncTaskLoader<List<TopperObject>> {

		JSONParser jParser;
		ArrayList<TopperObject> toppersList = new ArrayList<TopperObject>();
		String url_toppers = "https://app.example/classroom/get_toppers_list.php";
		int ind = 0;
		List<TopperObject> mdata;
		Context mContext;

		public TopperObjectLoader(Context context, int index) {
			super(context);
			ind = index;

		}

		/* Returns the Category for which the list is to be loaded
		 * 
		 * Category is retrieved from shared Preferences
		 * @return String of Category
		 */
		String getCurrentCategory() {

			SharedPreferences settings = PreferenceManager
					.getDefaultSharedPreferences(getContext());
			// Returns an empty string when no category has been stored.
			String cat = settings.getString("CAT", "");

			return cat;
		}

		/* Method for parsing contents 
		 * 
		 * Parses the JSON objects into TopperObject
		 * TopperObjects contain information of toppers
		 */

		ArrayList<TopperObject> contentObjectParser(JSONObject jsons) {

			ArrayList<TopperObject> temp = new ArrayList<TopperObject>();

			int success = 0;

			try {
				temp.clear();

				// A success value other than 1 gives an empty list without setting isError.
				success = jsons.getInt("success");
				if (success == 1) {

					JSONArray products = jsons.getJSONArray("contents");
					float f = 0;
					
					boolean found = false;

					// looping through all products
					for (int i = 0; i < products.length(); i++) {
						JSONObject c = products.getJSONObject(i);

						// Storing each json item in variable
						f = c.getString("total_ratings")
								.equalsIgnoreCase("null") ? 0 : Float
								.parseFloat(c.getString("total_ratings"));

						// adding new toppers object to array list
						if(!found || (USER_ID !=  Integer.parseInt(c.getString("author"))))
							temp.add(new TopperObject(c.getInt("_id"), f, c
									.getString("author"), c.getString("name")));

						if ((USER_ID == Integer.parseInt(c.getString("author"))))
							found = true;
					}

				}

			} catch (JSONException | NullPointerException | NumberFormatException e) {
				// On any parse failure the rows parsed so far are still returned, and the error
				// flag is set.
				isError = true;
				
			}
			catch(IllegalArgumentException e){
				isError = true;
			}

			return temp;

		}

		/* Overridden method of the AsyncTaskLoader class
		 * 
		 * Loads the objects of toppersList in background
		 * Returns the toppersList to LoadCallback class
		*/
		
		@Override
		public List<TopperObject> loadInBackground() {

			// Read again on every load; 0 when no user id is stored. The adapter also reads it to
			// highlight the current user's row.
			USER_ID = PreferenceManager
					.getDefaultSharedPreferences(getContext()).getInt(
							USER_ID_PREF, 0);
			
			String co = PreferenceManager
					.getDefaultSharedPreferences(getContext()).getString(
							lang, defLang);

			jParser = new JSONParser();

			// Building Parameters
			Bundle params = new Bundle();

			params.putString("category", getCurrentCategory());
			params.putString("u_id", "" + USER_ID);
			params.putString("lang", co);

			JSONObject jsons = jParser.makeHttpRequest(url_toppers, "POST",
					params, getContext());
			// The loader reuses one list instance. Clearing it first means each load returns only
			// the latest response.
			toppersList.clear();
			toppersList.addAll(contentObjectParser(jsons));
			return toppersList;
		}

		/* Overridden method of the Loader class 
		 * 
		 * Delivers existing data and forces reloading when needed
		*/
		
		protected void onStartLoading() {
			// Redelivers the cached result at once. A new network load runs only when content
			// changed or nothing is cached.
			if (mdata != null)
				deliverResult(mdata);
			if (takeContentChanged() || mdata == null) {
				forceLoad();
			}
		}

		@Override
		public void deliverResult(List<TopperObject> data) {
			if (isReset()) {
				if (data != null) {
					onReleaseResources(data);
				}
			}
			List<TopperObject> oldApps = data;
			mdata = data;

			if (isStarted())
				super.deliverResult(data);
			if (oldApps != null) {
				onReleaseResources(oldApps);
			}
		}

		/* Overridden method of the Loader class 
		 * 
		 * Cancels the loading of list
		*/
		
		@Override
		protected void onStopLoading() {
			// Stopping cancels any load in progress instead of letting it deliver.
			cancelLoad();
		}

		/* Overridden method of the AsyncTaskLoader class 
		 * 
		 * Releases the resources involved in loading
		*/
		@Override
		public void onCanceled(List<TopperObject> data) {
			super.onCanceled(data);
			onReleaseResources(data);
		}

		/* Overridden method of the Loader class 
		 * 
		 * Stops loading and releases the held data
		*/
		
		@Override
		protected void onReset() {
			super.onReset();
			onStopLoading();
			if (mdata != null) {
				onReleaseResources(mdata);
				mdata = null;
			}
		}

		/* Releases the resources of the given data; 
		 * nothing to do for a simple list
		*/
		
		protected void onReleaseResources(List<TopperObject> apps) {

		}

		/**
		 * Creates the DBLoader when the static db is null, otherwise reopens it. Failures from
		 * open are ignored.
		 */
		void checkDB() {
			if (DBLoader.db == null) {
				new DBLoader(getContext().getApplicationContext());

			} else {
				try {
					DBLoader.db.open();
				} catch (Exception e) {

				}
			}
		}
	}
}
