/*
 * Shows a keypad for picking a page of the current category at ten items per page. initData turns
 * the stored category total, or a saved tag's count, into a page count shown in the title. Go
 * validates the typed number, saves it as page_no and asks the host CategoryExplorer to refresh.
 * With no total stored, tapping the title runs refreshPageCount on a background loader, then
 * initData again.
 */
package com.e24X7.enjoy24x7;

import android.database.Cursor;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.AsyncTaskLoader;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewSwitcher;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GoToPage extends Fragment implements View.OnClickListener {

	TextView number, title;
	private static String lang = "LANGUAGE", defLang = "English";
	ViewSwitcher switcher;
	private int limit = 0;

	/**
	 * The first call builds a DBLoader, which opens the shared adapter; later calls reopen it and
	 * ignore errors.
	 */
	void checkDB() {
		if (DBLoader.db == null) {
			new DBLoader(this.getActivity().getApplicationContext());
		} else {
			try {
				DBLoader.db.open();
			} catch (Exception e) {
			}
		}
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		// initData needs the views set in onCreateView, which has already run by this callback.
		initData();
		super.onActivityCreated(savedInstanceState);
	}

	void initData() {
		limit = 0;
		// Each category keeps its own saved tag under TAG_ plus the category name; All means no
		// subcategory filter.
		String TAG = "TAG_" + getCurrentCategory();
		String tag = PreferenceManager.getDefaultSharedPreferences(
				getActivity()).getString(TAG, "All");
		checkDB();
		Cursor count = DBLoader.db.getContentCount(getCurrentCategory());
		// Column 1 is new_total, used as the item count; with no row, limit stays 0.
		if (count != null && count.getCount() > 0)
			limit = count.getInt(1);
		if (count != null)
			count.close();

		// A tag's count from the <category>_Sub table replaces the total only when the category
		// has items and the tag has a row.
		if (!("All".equalsIgnoreCase(tag)) && !(limit==0)) {
			count = DBLoader.db.get_Sub_Categories(getCurrentCategory()
					+ "_Sub", tag);
			if (count != null && count.getCount() > 0)
				limit = count.getInt(0);
			if (count != null)
				count.close();
		}

		if (limit == 0) {
			title.setText(getResources().getString(R.string.cont_chng));
			number.setVisibility(View.GONE);
			number.setText("");
			switcher.setDisplayedChild(0);
		} else {
			// 10 items per page, rounded up
			limit = (limit / 10)
					+ ((limit % 10) > 0 ? 1 : 0);
			// limit now counts pages, not items: 25 items give 2 + 1 = 3 pages, 30 give 3, and one
			// page shows the onepage text.
			title.setText(limit == 1 ? getResources()
					.getString(R.string.onepage) : getResources().getString(
					R.string.goto_page) +  limit);
			number.setVisibility(View.VISIBLE);
			number.setText("");
			switcher.setDisplayedChild(0);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.gotopage, container, false);
		v.findViewById(R.id.bt_0).setOnClickListener(this);
		v.findViewById(R.id.bt_1).setOnClickListener(this);
		v.findViewById(R.id.bt_2).setOnClickListener(this);
		v.findViewById(R.id.bt_3).setOnClickListener(this);
		v.findViewById(R.id.bt_4).setOnClickListener(this);
		v.findViewById(R.id.bt_5).setOnClickListener(this);
		v.findViewById(R.id.bt_6).setOnClickListener(this);
		v.findViewById(R.id.bt_7).setOnClickListener(this);
		v.findViewById(R.id.bt_8).setOnClickListener(this);
		v.findViewById(R.id.bt_9).setOnClickListener(this);
		v.findViewById(R.id.bt_cl).setOnClickListener(this);
		v.findViewById(R.id.bt_go).setOnClickListener(this);

		number = (TextView) v.findViewById(R.id.number);
		title = (TextView) v.findViewById(R.id.title);
		switcher = (ViewSwitcher) v.findViewById(R.id.switcher);

		v.findViewById(R.id.bt_cl).setLongClickable(true);
		v.findViewById(R.id.bt_cl).setOnLongClickListener(
				new View.OnLongClickListener() {

					@Override
					public boolean onLongClick(View v) {
						number.setText("");
						return false;
					}
				});
		title.setOnClickListener(this);
		return v;
	}

	@Override
	public void onClick(View v) {
		// The title starts a refresh only while no pages are known; restartLoader replaces any
		// earlier loader with id 0, so each tap fetches again.
		if (v.getId() == R.id.title && !(limit > 0)) {
			switcher.setDisplayedChild(1);
			getLoaderManager().restartLoader(0, null, new RefreshList());
		} else if (v.getId() == R.id.bt_cl) {
			if (number.getText().length() > 0)
				number.setText(number.getText().toString()
						.substring(0, number.getText().length() - 1));
		} else if (v.getId() == R.id.bt_go) {
			// Empty, non-numeric and out-of-range input all show err_pgNo plus the limit; with
			// limit 3, 0 and 4 are rejected.
			if (number.getText().length() < 1) {
				Toast.makeText(
						getActivity(),
						getResources().getString(R.string.err_pgNo)
								+ limit, Toast.LENGTH_LONG)
						.show();
				return;
			}
			int pgnum;
			try {
				pgnum = Integer.parseInt(number.getText().toString());
			} catch (NumberFormatException e) {
				Toast.makeText(
						getActivity(),
						getResources().getString(R.string.err_pgNo)
								+ limit, Toast.LENGTH_LONG)
						.show();
				return;
			}
			if (pgnum > limit || pgnum < 1) {
				Toast.makeText(
						getActivity(),
						getResources().getString(R.string.err_pgNo)
								+ limit, Toast.LENGTH_LONG)
						.show();
				return;
			}

			// commit saves page_no synchronously before the host activity, which must be a
			// CategoryExplorer, is asked to refresh.
			PreferenceManager.getDefaultSharedPreferences(getActivity()).edit()
					.putInt("page_no", pgnum).commit();
			number.setText("");
			((CategoryExplorer) getActivity()).refreshList();
		} else if (v.getId() != R.id.title) {
			// Any other clicked view is a digit button.
			number.setText("" + number.getText() + ((Button) v).getText());
		}
	}

	String getCurrentCategory() {
		return PreferenceManager.getDefaultSharedPreferences(getActivity())
				.getString("CAT", "");
	}

	class RefreshList implements LoaderManager.LoaderCallbacks<Boolean> {

		@Override
		public Loader<Boolean> onCreateLoader(int id, Bundle args) {
			AsyncTaskLoader<Boolean> loader = new AsyncTaskLoader<Boolean>(
					getActivity()) {

				@Override
				public Boolean loadInBackground() {
					refreshPageCount();
					return true;
				}
			};
			// forceLoad starts loadInBackground at once; the result is always true, and
			// onLoadFinished reruns initData on the main thread.
			loader.forceLoad();
			return loader;
		}

		@Override
		public void onLoadFinished(Loader<Boolean> loader, Boolean isUpdated) {
			initData();

		}

		@Override
		public void onLoaderReset(Loader<Boolean> loader) {

		}
	}

	/**
	 * Runs on the loader's background thread and POSTs the saved language, English by default;
	 * only success 1 changes the database.
	 */
	void refreshPageCount() {
		JSONParser jParser = new JSONParser();
		String url_getCat = "https://api.example/classroom/get_category_new.php";
		String language = PreferenceManager.getDefaultSharedPreferences(
				getActivity()).getString(lang, defLang);
		Bundle params = new Bundle();
		params.putString("lang", language);
		JSONObject json = jParser.makeHttpRequest(url_getCat, "POST", params,
				getActivity());

		try {

			// A null response throws NullPointerException here and a missing field throws
			// JSONException; both are caught, keeping rows already written.
			int success = json.getInt("success");
			if (success == 1) {
				JSONArray products = json.getJSONArray("category");
				checkDB();
				// Categories and ContentCount are cleared only if the first entry has
				// category_name; an empty array throws here and leaves all tables unchanged.
				if(products.getJSONObject(0).has("category_name"))
				{
					DBLoader.db.drop("Categories");
					DBLoader.db.drop("ContentCount");
				}
				for (int i = 0; i < products.length(); i++) {
					JSONObject c = products.getJSONObject(i);
					String name = c.getString("category_name");
					DBLoader.db.insert_Categories(name, c.getInt("category_id"));
					// pre_total and new_total both start at total_count; the printed value is the
					// new row id or -1.
					System.out.println(DBLoader.db.insert_content_count(
							c.getInt("total_count"),
							c.getInt("total_count"), name, language));
					JSONArray sub = c.getJSONArray("sub_category");
					// Each category's _Sub table is dropped and refilled, so tags absent from the
					// response disappear.
					DBLoader.db.drop(name + "_Sub");
					for (int j = 0; j < sub.length(); j++)
						DBLoader.db.insert_Sub_Categories(
								name + "_Sub",
								sub.getJSONObject(j).getString("sub_cat"),
								sub.getJSONObject(j).getInt("sub_total"));
				}

			}

		} catch (JSONException e) {
		} catch (NullPointerException e) {
		}
	}
}
