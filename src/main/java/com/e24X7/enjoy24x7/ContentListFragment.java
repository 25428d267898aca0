/*
 * Shows a paged list of content items for the category stored under the "CAT" preference, drawing
 * rows from the shared list held by Data_Loader. A loader posts the category, language, tag and
 * paging values to the server, writes returned rows to the local database and, when a fresh load
 * yields nothing, reads that database instead. Static flags set during the background parse (tag
 * rollback, language change, error, no more items) are read and cleared in onLoadFinished. That
 * method refills the shared list, refreshes the adapters and shows messages. Load-more restarts
 * the same loader with the last item's content_id as its index.
 */
package com.e24X7.enjoy24x7;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.ListFragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.AsyncTaskLoader;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ContentListFragment extends ListFragment implements
		AdapterView.OnItemClickListener, LoaderManager.LoaderCallbacks<List<ContentObject>> {
	ContentObjectAdapter contentObjectAdapter;

	/**
	 * When false and the shared list has items, the loader returns a copy of that list without a
	 * request and sets this back to true; every load trigger in this class sets it to true first.
	 */
	static boolean startLoader = true;
	/**
	 * Language written back to the "LANGUAGE" preference if a load fails; null means there is
	 * nothing to restore.
	 */
	private static String prev_Language_Name = null;
	/**
	 * Tag written back under TAG when the server returns no contents or the load fails; after that
	 * swap it holds the tag that was replaced.
	 */
	private static String oldTag = null;
	private static String TAG;
	private static String lang = "LANGUAGE";
	private static String defLang = "English";
	private static String changeLang = null;
	/**
	 * These flags are set by the loader off the main thread and cleared in onLoadFinished, where
	 * each triggers one message.
	 */
	private static boolean tagChange = false;
	private static boolean lang_Change = false;
	private static boolean isError = false;
	/**
	 * True while the current load appends to the list; it stops onLoadFinished from scrolling back
	 * to the top.
	 */
	private static boolean isLoadmore = false;
	private static boolean isNoItem = false;

	/**
	 * Cached user id; a value below 1 makes the loader read the preference again.
	 */
	private static int USER_ID = 0;
	private static String USER_ID_PREF = "USER_ID";

	String getCurrentCategory() {
		return PreferenceManager.getDefaultSharedPreferences(getActivity())
				.getString("CAT", "");

	}

	/**
	 * Preference key that records whether the last successful response had success code 2;
	 * load-more requests send isLike when it is set.
	 */
	private static String ISLIKE;

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		// The adapter reads the shared Data_Loader list directly, so loads only need to refill
		// that list and notify it.
		contentObjectAdapter = new ContentObjectAdapter(getActivity()
				.getApplicationContext());
		setListAdapter(contentObjectAdapter);
		setListShown(false);
		final String currentCategory = getCurrentCategory();
		TAG = "TAG_" + currentCategory;

		ISLIKE = "ISLIKE_" + currentCategory;
		USER_ID = PreferenceManager.getDefaultSharedPreferences(getActivity())
				.getInt(USER_ID_PREF, 0);
		((LoadMoreListView) getListView()).setOnItemClickListener(this);
		((LoadMoreListView) getListView())
				.setOnLoadMoreListener(new LoadMoreListView.OnLoadMoreListener() {
					@Override
					public void onLoadMore() {
						// An empty shared list, or a last item whose content_id is 0 or less, makes
						// the loader take the full-reload path.
						Bundle b = new Bundle();
						isLoadmore = true;
						startLoader = true;
						prev_Language_Name = null;
						oldTag = null;
						b.putInt("index", Data_Loader.getInstance().contentList.isEmpty() ? 0 :
								Data_Loader
										.getInstance()
										.contentList
										.get(Data_Loader.getInstance()
												.contentList.size() - 1)
										.getContent_id());
						getLoaderManager().restartLoader(0, b,
								ContentListFragment.this);
					}
				});

		// Clearing both values means a failure on this first load rewrites neither the tag nor the
		// language preference.
		prev_Language_Name = null;
		oldTag = null;
		// Null args give index 0, a fresh first-page load; after recreation initLoader reconnects
		// to the existing loader and its cached result.
		getLoaderManager().initLoader(0, null, this);
		super.onActivityCreated(savedInstanceState);
	}

	@Override
	public void onDestroy() {
		isLoadmore = false;
		super.onDestroy();
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		inflater.inflate(R.menu.content_list_menu, menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		switch (item.getItemId()) {
		case R.id.refresh:
			// Nulls mean a failure during this refresh restores nothing.
			refresh_list(null, null);
			break;
		case R.id.lo:
			((LoadMoreListView) getListView()).setSelection(getListAdapter()
					.getCount());
			((LoadMoreListView) getListView()).onLoadMore();
			break;
		default:
			break;
		}
		return super.onOptionsItemSelected(item);

	}

	/**
	 * Callers pass the language and tag to restore if the server has nothing for the new choice;
	 * the reload uses index 0, so the list is replaced rather than extended.
	 */
	void refresh_list(String val, String tagSwapVal) {
		prev_Language_Name = val;
		oldTag = tagSwapVal;
		startLoader = true;
		isLoadmore = false;
		setListShown(false);

		getLoaderManager().restartLoader(0, null, ContentListFragment.this);

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Swaps the ListFragment's default list for the inflated layout at the same child index
		// and layout params; the LoadMoreListView casts elsewhere depend on that layout supplying
		// the view with id android.R.id.list.
		View layout = super.onCreateView(inflater, container, savedInstanceState);
		
		ListView lv = (ListView) layout.findViewById(android.R.id.list);
		ViewGroup parent = (ViewGroup) lv.getParent();

		int lvIndex = parent.indexOfChild(lv);
		parent.removeViewAt(lvIndex);


		LinearLayout mLayout = (LinearLayout) inflater.inflate(
				R.layout.content_list_fragment, container, false);

		parent.addView(mLayout, lvIndex, lv.getLayoutParams());
		return layout;
	}

	OnContentSelectedListener mContentSelectedListener = null;

	public interface OnContentSelectedListener {
		public void onContentSelected(int index);
	}

	public void setOnContentSelectedListener(
			OnContentSelectedListener listener) {
		mContentSelectedListener = listener;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {

		if (mContentSelectedListener != null
				&& position <= getListAdapter().getCount()) {
			// Header rows occupy the first positions, so they are subtracted to get the index into
			// the shared list.
			mContentSelectedListener.onContentSelected(position
					- (getListView().getHeaderViewsCount()));
		}

	}

	public void showContent() {
		setListShown(false);
		// Reloads without touching rollback values or flags.
		getLoaderManager().restartLoader(0, null, ContentListFragment.this);
		
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		setHasOptionsMenu(true);
		super.onCreate(savedInstanceState);
	}

	@Override
	public Loader<List<ContentObject>> onCreateLoader(int id, Bundle args) {
		int ind = 0;
		// Only load-more passes an "index"; null args mean a fresh load.
		if (args != null) {
			ind = args.getInt("index");
		}
		return new ContentObjectLoader(getActivity().getApplicationContext(),
				ind);
	}

	@Override
	public void onLoadFinished(Loader<List<ContentObject>> loader,
			List<ContentObject> data) {

		// Clearing first is safe because data is a separate list; on load-more it already holds
		// the old items followed by the new ones.
		Data_Loader.getInstance().contentList.clear();
		PreferenceManager.getDefaultSharedPreferences(getActivity()).edit()
				.putInt("page_no", 0).commit();
		((LoadMoreListView) getListView()).onLoadMoreComplete();
		setListShown(true);
		if (oldTag != null
				&& PreferenceManager.getDefaultSharedPreferences(getActivity())
						.getString(TAG, "All").equalsIgnoreCase(oldTag)) {

		}
		if (oldTag != null) {
			((CategoryExplorer) getActivity()).BarSubtitle
					.setText(PreferenceManager.getDefaultSharedPreferences(
							getActivity()).getString(TAG, "All"));
		}
		if (tagChange) {
			tagChange = false;
			Toast.makeText(getActivity(),
					getResources().getString(R.string.no_category),
					Toast.LENGTH_LONG).show();
		}
		if (lang_Change) {
			lang_Change = false;
			// Each underscore in the no_country text is replaced by the language stored before the
			// server's lang_rec overwrote it.
			no_Lang_Message(getResources().getString(R.string.no_country_titl),
					getResources().getString(R.string.no_country).replaceAll(
							"_", changeLang));
		}
		
		Data_Loader.getInstance().contentList.addAll(data);
		// Set only when a load-more got no contents; an error takes precedence and shows its own
		// message instead.
		if (isNoItem && !isError) {
			isNoItem = false;
			Toast.makeText(getActivity(), getActivity().getResources()
					.getString(R.string.no_more), Toast.LENGTH_LONG).show();

		}
		contentObjectAdapter.notifyDataSetChanged();
		// In dual pane the body pager pages the same shared list, so it is told of the change too.
		if (((CategoryExplorer) getActivity()).mIsDualPane)
			((CategoryExplorer) getActivity()).mContentBodyFragment.mAdapter.notifyDataSetChanged();

		// On a fresh load, jump to the top; in dual pane the first item is also opened, so the
		// listener must be set there.
		if (!isLoadmore && Data_Loader.getInstance().contentList.size() > 0) {
			getListView().setSelectionFromTop(0, 0);
			if (((CategoryExplorer) getActivity()).mIsDualPane) {
				mContentSelectedListener.onContentSelected(0);
			}
		}
		if (isError) {
			isError = false;
			show_Error();
		} else {
			((CategoryExplorer) getActivity()).error_msg
					.setVisibility(View.GONE);
		}
	}

	void show_Error() {
		((CategoryExplorer) getActivity()).show_Error();

	}

	@Override
	public void onLoaderReset(Loader<List<ContentObject>> loader) {

	}

	void no_Lang_Message(String title, String display_Item) {
		new AlertDialog.Builder(getActivity())
				.setTitle(title)
				.setMessage(display_Item)
				.setPositiveButton(R.string.ok,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton) {

								return;
							}
						}).create().show();
	}

	class ContentObjectAdapter extends BaseAdapter {

		private LayoutInflater mInflater;

		public ContentObjectAdapter(Context context) {
			mInflater = LayoutInflater.from(context);
		}

		@Override
		public int getCount() {

			// Count comes straight from the shared list; getItem returns the position, not the
			// object.
			return Data_Loader.getInstance().contentList.size();
		}

		@Override
		public Object getItem(int position) {

			return position;
		}

		@Override
		public long getItemId(int position) {

			return position;
		}

		/**
		 * Absolute date used when an item is 192 hours old or more.
		 */
		SimpleDateFormat df_try = new SimpleDateFormat("dd ''MMM yy", Locale.US);

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ObjectView ov;
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.content_object_list,
						parent, false);
				ov = new ObjectView();
				ov.content_body = (TextView) convertView
						.findViewById(R.id.content_body);
				ov.content_time = (TextView) convertView
						.findViewById(R.id.content_time);
				ov.content_tag = (TextView) convertView
						.findViewById(R.id.content_tag);
				ov.rb = (RatingBar) convertView
						.findViewById(R.id.content_rating_bar);
				convertView.setTag(ov);
			} else {

				ov = (ObjectView) convertView.getTag();
			}

			ov.content_body.setText(Data_Loader.getInstance().contentList
					.get(position).getContent_body());
			long up_time = Data_Loader.getInstance().contentList
					.get(position).getUpload_time();
			long diff = new Date().getTime() - up_time;

			String day = df_try.format(new Date(Data_Loader.getInstance()
					.contentList.get(position).getUpload_time()));
			// Whole hours since upload pick the label: 0 gives the "moment" text, 30 gives "1 day
			// ago", 150 gives "1 week ago", and 200 keeps the formatted date.
			long hour = diff / (60 * 60 * 1000);
			if (hour < 1) {
				day = "Few momemt ago";
			} else if ((hour >= 1) && (hour < 24)) {
				day = hour + " hour ago";
			} else if (hour >= 24 && hour < 6 * 24) {
				day = hour / 24 + " day ago";
			} else if (hour >= 144 && hour < 192) {
				day = "1 week ago";
			}
			ov.content_time.setText(day);
			ov.content_tag.setText(Data_Loader.getInstance().contentList
					.get(position).getTag()
					+ "");
			// Average rating per rater on a five-star bar; 18 over 4 raters shows 4.5 stars.
			float rat = Data_Loader.getInstance().contentList.get(position)
					.getRatings()
					/ Data_Loader.getInstance().contentList.get(position)
							.getRaters();

			ov.rb.setNumStars(5);
			ov.rb.setRating(rat);

			return convertView;
		}

		class ObjectView {
			TextView content_body, content_time, content_tag;
			RatingBar rb;
		}

	}

	public static class ContentObjectLoader extends
			AsyncTaskLoader<List<ContentObject>> {

		/**
		 * The first URL serves fresh loads (index 0), the second serves load-more requests.
		 */
		String url_load_content = "https://content-server.example/classroom/get_content_bypge_new.php";
		String url_load_content2 = "https://content-server.example/classroom/get_more_content_new.php";

		/**
		 * Server timestamp pattern, parsed in the device's default time zone.
		 */
		SimpleDateFormat df_try = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss",
				Locale.US);
		int ind = 0;
		List<ContentObject> mdata;
		Context mContext;
		JSONParser jParser;

		public ContentObjectLoader(Context context, int index) {
			super(context);
			ind = index;
		}

		String getCurrentCategory() {
			return PreferenceManager.getDefaultSharedPreferences(getContext())
					.getString("CAT", "");

		}

		/**
		 * Parses a server response into items; on success codes it also caches rows in the
		 * database, and on any other code or failure it rolls the tag back and may flag no more
		 * items.
		 */
		ArrayList<ContentObject> contentObjectParser(JSONObject jsons,
				boolean dropTable) {
			ArrayList<ContentObject> temp = new ArrayList<ContentObject>();

			try {
				temp.clear();
				int success = jsons.getInt("success");
				if (success == 1 || success == 2) {
					PreferenceManager
							.getDefaultSharedPreferences(getContext()).edit()
							.putBoolean(ISLIKE, success == 2).commit();
					JSONArray products = jsons.getJSONArray("contents");
					checkDB();
					String category = getCurrentCategory();
					// An empty contents array throws JSONException here and ends in setError.
					if (products.getJSONObject(0).has("content_body")) {
						Cursor countItem = DBLoader.db
								.getContentCount(category);
						int precount = 0;
						if (countItem != null && countItem.getCount() > 0) {
							String co = PreferenceManager
									.getDefaultSharedPreferences(
											getContext()
													.getApplicationContext())
									.getString(lang, defLang);

							// A cached count recorded for another language is dropped; otherwise
							// its stored count is carried into the update below.
							if (!countItem.getString(3).equalsIgnoreCase(co)) {
								DBLoader.db.drop("ContentCount");
							} else {
								precount = countItem.getInt(1);
							}
						}
						if (countItem != null)
							countItem.close();

						// True only on fresh loads, so the category's cached rows are replaced
						// rather than appended to.
						if (dropTable) {
							DBLoader.db.updateContentCount(precount, category);

							DBLoader.db.drop(category);
						}
					}

					for (int i = 0; i < products.length(); i++) {

						JSONObject c = products.getJSONObject(i);

						String body = c.getString("content_body");
						long update_time = df_try.parse(
								c.getString("upload_time")).getTime();

						int offset = TimeZone.getDefault().getOffset(
								new Date().getTime());

						offset = -offset;

						// offset is the negated zone offset, so this adds the zone offset plus
						// five hours; on a UTC+0 device a 10:00 server time becomes 15:00.
						update_time = update_time - (offset - 5 * 60 * 60 * 1000);

						DBLoader.db.insert_Content(category, body,
								Float.parseFloat(c.getString("ratings")),
								c.getString("author"), c.getInt("content_id"),
								c.getInt("raters"),
								Float.parseFloat(c.getString("pre_rating")),
								c.getString("lang"), c.getString("tag"),
								update_time);

						temp.add(new ContentObject(body, c
								.getInt("content_id"), Float.parseFloat(c
								.getString("ratings")), c.getInt("raters"),
								Float.parseFloat(c.getString("pre_rating")), c
										.getString("tag"), update_time, c
										.getString("author")));

					}
					// A success keeps the new tag, so no later failure rolls it back.
					oldTag = null;

					// The server reports its own language; a mismatch with the stored one raises
					// lang_Change, and the server's value is then stored.
					String co = jsons.getString("lang_rec");
					changeLang = PreferenceManager.getDefaultSharedPreferences(
							getContext()).getString(lang, defLang);
					if (!co.equalsIgnoreCase(PreferenceManager
							.getDefaultSharedPreferences(getContext()).getString(
									lang, defLang))) {
						lang_Change = true;
					}
					PreferenceManager.getDefaultSharedPreferences(getContext())
							.edit().putString(lang, co).commit();

					return temp;
				}
				// Reached for any code other than 1 or 2: no items come back.
				if (ind > 0) {
					isNoItem = true;
				}
				// Writes oldTag back under TAG and keeps the replaced value, raising tagChange
				// when the two differ ignoring case.
				if (oldTag != null) {
					String tag_swap = PreferenceManager
							.getDefaultSharedPreferences(getContext()).getString(
									TAG, "All");
					PreferenceManager
							.getDefaultSharedPreferences(getContext()).edit()
							.putString(TAG, oldTag).commit();

					if (!oldTag.equalsIgnoreCase(tag_swap)) {
						tagChange = true;
					}
					oldTag = tag_swap;
				}

			} catch (NullPointerException | JSONException | ParseException e) {

				// A null response fails at getInt with NullPointerException and lands here too.
				setError();

			}
			return temp;
		}

		/**
		 * Restores tag and language preferences from the rollback values, then marks the load as
		 * failed.
		 */
		void setError() {
			if (oldTag != null) {
				String tag_swap = PreferenceManager
						.getDefaultSharedPreferences(getContext()).getString(
								TAG, "All");
				PreferenceManager.getDefaultSharedPreferences(getContext())
						.edit().putString(TAG, oldTag).commit();

				if (!oldTag.equalsIgnoreCase(tag_swap)) {
					tagChange = true;
				}
				oldTag = tag_swap;
			}
			if (prev_Language_Name != null) {

				PreferenceManager.getDefaultSharedPreferences(getContext())
						.edit().putString(lang, prev_Language_Name).commit();
			}
			isError = true;
		}

		@Override
		public List<ContentObject> loadInBackground() {

			ArrayList<ContentObject> temp = new ArrayList<ContentObject>();
			// Reuse branch: copies the shared list, since onLoadFinished clears that list before
			// refilling it.
			if (!startLoader && Data_Loader.getInstance().contentList.size() > 0) {
				startLoader = true;
				temp.clear();
				temp.addAll(Data_Loader.getInstance().contentList);
			} else {
				jParser = new JSONParser();
				if (USER_ID < 1) {

					USER_ID = PreferenceManager.getDefaultSharedPreferences(
							getContext()).getInt(USER_ID_PREF, 0);
				}
				// Keys are rebuilt per load because the category preference can change between
				// loads.
				String category = getCurrentCategory();
				TAG = "TAG_" + category;
				ISLIKE = "ISLIKE_" + category;
				String co = PreferenceManager.getDefaultSharedPreferences(
						getContext()).getString(lang, defLang);

				Bundle params = new Bundle();
				params.putString("category", category);
				params.putString("user_id", USER_ID + "");
				params.putString("lang", co);
				int pgno = PreferenceManager.getDefaultSharedPreferences(
						getContext()).getInt("page_no", 0);
				// Page numbers are sent only when above 0; onLoadFinished resets it to 0.
				if (pgno > 0)
					params.putString("page_no", pgno + "");
				String tag = PreferenceManager.getDefaultSharedPreferences(
						getContext()).getString(TAG, "All");
				// "All" means no tag filter, so category_tag is sent only for a specific tag.
				if (!("All").equalsIgnoreCase(tag)) {

					// single quotes are doubled before sending
					params.putString("category_tag",
							tag.replaceAll("'", "''"));
				}
				if (ind > 0) {
					if (PreferenceManager.getDefaultSharedPreferences(
							getContext()).getBoolean(ISLIKE, false)) {
						params.putString("isLike", "true");
					}

					// "0" when ids grow along the list, "1" otherwise: ids 10 through 50 give last
					// 50 > first 10, so "0".
					params.putString(
							"order",
							(Data_Loader.getInstance().contentList
									.get(Data_Loader.getInstance()
											.contentList.size() - 1)
									.getContent_id() > Data_Loader
									.getInstance().contentList.get(0)
									.getContent_id()) ? "0" : "1");
					params.putString(
							"content_id",
							Data_Loader.getInstance().contentList
									.get(Data_Loader.getInstance()
											.contentList.size() - 1)
									.getContent_id()
									+ "");
				}

				JSONObject jsons = jParser.makeHttpRequest((ind > 0) ? url_load_content2
						: url_load_content, "POST", params, getContext());

				temp.clear();
				// On load-more the result starts with the current items, so new rows are appended
				// behind them.
				if (ind > 0) {
					temp.addAll(Data_Loader.getInstance().contentList);
				}
				ArrayList<ContentObject> parse = new ArrayList<ContentObject>();
				parse.addAll(contentObjectParser(jsons, (ind < 1)));
				// Only a load that got no rows and has no prior items falls back to the database
				// cache.
				if (parse.size() > 0) {
					temp.addAll(parse);

				} else if (temp.size() == 0) {
					temp.addAll(load_fromDb());
				}
			}

			return temp;

		}

		@Override
		protected void onStartLoading() {

			// Hands back the cached result at once, then loads again only if content changed or
			// nothing is cached.
			if (mdata != null) {
				deliverResult(mdata);
			}

			if (takeContentChanged() || mdata == null) {
				forceLoad();
			}

		}

		@Override
		public void deliverResult(List<ContentObject> data) {
			if (isReset()) {

				if (data != null) {
					onReleaseResources(data);
				}
			}
			List<ContentObject> oldApps = data;
			// Kept so a restarted loader can deliver it without another request.
			mdata = data;
			if (isStarted()) {
				super.deliverResult(data);
			}
			if (oldApps != null) {
				onReleaseResources(oldApps);
			}
		}

		@Override
		protected void onStopLoading() {

			// Stopping cancels any running background load.
			cancelLoad();
		}

		/**
		 * Reads the cached rows for the category; it reads before moving, so getContent must
		 * return the cursor on its first row. The language preference comes from the first row,
		 * and columns map to body, ratings, author, content_id, raters, pre_rating, lang, tag and
		 * upload_time.
		 */
		ArrayList<ContentObject> load_fromDb() {

			ArrayList<ContentObject> temp = new ArrayList<ContentObject>();
			checkDB();
			Cursor data = DBLoader.db.getContent(getCurrentCategory());
			if (data != null && data.getCount() > 0) {
				PreferenceManager.getDefaultSharedPreferences(getContext())
						.edit().putString(lang, data.getString(6)).commit();
				do {
					temp.add(new ContentObject(data.getString(0), data.getInt(3), Float
							.parseFloat(data.getString(1)), data.getInt(4), Float
							.parseFloat(data.getString(5)), data.getString(7), data
							.getLong(8), data.getString(2)));
				} while (data.moveToNext());
			}
			if (data != null)
				data.close();
			return temp;
		}

		@Override
		public void onCanceled(List<ContentObject> data) {
			super.onCanceled(data);
			onReleaseResources(data);
		}

		@Override
		protected void onReset() {
			// Also drops the cached result so the next start loads afresh.
			super.onReset();
			onStopLoading();
			if (mdata != null) {
				onReleaseResources(mdata);
				mdata = null;
			}
		}

		protected void onReleaseResources(List<ContentObject> apps) {

		}

		/**
		 * Builds DBLoader when no shared database exists, otherwise reopens it; any exception from
		 * reopening is ignored.
		 */
		void checkDB() {
			if (DBLoader.db == null)
				new DBLoader(getContext().getApplicationContext());
			else
				try {
					DBLoader.db.open();
				} catch (Exception e) {

				}
		}
	}

}
