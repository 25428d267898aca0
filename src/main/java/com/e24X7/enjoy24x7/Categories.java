/*
 * Shows a list of content categories in a fragment. A background loader posts the saved language
 * to a remote endpoint, rewrites the local category, count, sub-category and language tables from
 * the JSON reply, and falls back to those tables when the reply yields no items. Each row shows an
 * icon from assets, a bullet list of sub-categories, and a new/total count derived from a stored
 * per-category count row. Choosing a row saves its name in shared preferences, clears the shared
 * content list and opens the category explorer; on resume, the selected row's new count is
 * recomputed from its count row. The refresh and request menu items stay hidden until a load
 * finishes, and the request item opens a dialog that sends the typed text by email.
 */
package com.e24X7.enjoy24x7;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.ListFragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.AsyncTaskLoader;
import android.support.v4.content.Loader;
import android.text.Html;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as its own row click listener and as the loader callback for loader id 0.
 */
public class Categories extends ListFragment implements
AdapterView.OnItemClickListener,LoaderManager.LoaderCallbacks<List<Categories.CategoryItem>>  {

	CategoryListAdapter mCategoryListAdapter;
	/**
	 * Backing list that the adapter reads by position; it is replaced wholesale in onLoadFinished
	 * and edited in place by onResume.
	 */
	ArrayList<CategoryItem> categoriesList = new ArrayList<CategoryItem>();
	/**
	 * Static flag shared with the static loader: cleared in onCreateLoader, set when
	 * onStartLoading forces a load, and read in onLoadFinished to decide whether to check the
	 * network state.
	 */
	private static boolean connection_error = false;
	/**
	 * Preference key for the chosen language, with defLang used when the key is absent; the same
	 * value is sent as the lang parameter and stored with each count row.
	 */
	private static  String lang="LANGUAGE";
	private static String defLang = "English";
	/**
	 * Kept so the loader callbacks can show these items; null until onCreateOptionsMenu has run.
	 */
	MenuItem refresh;
	MenuItem req;
	/**
	 * Root view of the list fragment, used as the parent when inflating the request dialog layout.
	 */
	View layout;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		layout = super.onCreateView(inflater, container, savedInstanceState);
		return layout;
	}
 
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {

		// The adapter reads categoriesList directly, so it has zero rows until the loader
		// delivers.
		mCategoryListAdapter = new CategoryListAdapter(
				getActivity().getApplicationContext());

		getListView().setBackgroundColor(Color.WHITE);
		setListAdapter(mCategoryListAdapter);
		setHasOptionsMenu(true);
		// The fragment's progress indicator shows instead of the list until onLoadFinished calls
		// setListShown(true).
		setListShown(false);
		getListView().setOnItemClickListener(this);
		LoaderManager lm = getLoaderManager();
		// initLoader reuses an existing loader with id 0, and its cached result, if one survives;
		// otherwise it calls onCreateLoader.
		lm.initLoader(0, null, this);
		super.onActivityCreated(savedInstanceState);

	}

	/**
	 * Adapter whose rows mirror categoriesList; getItem returns the position itself, not the
	 * category.
	 */
	class CategoryListAdapter extends BaseAdapter {
		private LayoutInflater mInflater;

		public CategoryListAdapter(Context context) {
			mInflater = LayoutInflater.from(context);
		}

		@Override
		public int getCount() {
			return categoriesList.size();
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
			ViewHolder holder;
			
			// Rows are recycled: a row is inflated and its views cached in a ViewHolder tag only
			// when no convertView is offered.
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.list_item_icon_text,
						parent, false);
				holder = new ViewHolder();
				holder.tv = (TextView) convertView.findViewById(R.id.text);
				holder.count = (TextView) convertView.findViewById(R.id.count);
				holder.subCat = (TextView) convertView
						.findViewById(R.id.sub_cat);
				holder.icon = (ImageView) convertView.findViewById(R.id.icon);

				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
				
			}

			// The count label appears only when the total is above zero, which is never the case
			// for rows loaded from the database with a mismatched language or no count row.
			holder.count.setVisibility(categoriesList.get(position)
					.getNewTotal() > 0 ? View.VISIBLE : View.GONE);
			// With 5 new of 45, the label is a red "5 new" line over a black "45 Total"; when the
			// new count is zero, negative or equal to the total, only "45 Total" is shown.
			String count=categoriesList.get(position)
					.getNewContentsCount() > 0 && categoriesList.get(position)
					.getNewContentsCount()!=categoriesList.get(position)
					.getNewTotal() ?
					"<font color='red'>"+categoriesList.get(position)
					.getNewContentsCount()
					+ " new</font><br><font color='black'>"+categoriesList.get(position).getNewTotal()+" Total</font>":
							"<font color='black'>"+categoriesList.get(position).getNewTotal()+" Total</font>";
			holder.count.setText(Html.fromHtml(count),TextView.BufferType.SPANNABLE);
			// The sub-category text is HTML built by the loader: bullets wrapped in a pink font
			// tag.
			holder.subCat.setText(Html.fromHtml(categoriesList.get(position)
					.getSub_cat()),TextView.BufferType.SPANNABLE);
			holder.tv.setText(categoriesList.get(position).getCat_name());
			// The asset name is the category name lower-cased under the English locale plus
			// ".png", so "Music" looks for music.png; getImage substitutes the placeholder when
			// that cannot be opened.
			holder.icon.setImageBitmap(getImage(categoriesList.get(position)
					.getCat_name().toLowerCase(Locale.ENGLISH)
					+ ".png"));

			return convertView;
		}

		class ViewHolder {
			TextView tv;
			TextView count;
			TextView subCat;
			ImageView icon;
		}
	}

	/**
	 * Prepares the shared database before onResume queries it: constructs a DBLoader when
	 * DBLoader.db is null, otherwise reopens it and ignores any failure.
	 */
	void checkDB() {
		if (DBLoader.db == null)
			new DBLoader(getActivity().getApplicationContext());
		else
			try {
				DBLoader.db.open();
			} catch (Exception e) {

			}

	}
	/**
	 * Builds a send intent with a fixed recipient, the request subject and the user's text, and
	 * lets the user pick an email app through a chooser.
	 */
	private void sendEmail(String msg){
		Intent emailIntent = new Intent(Intent.ACTION_SEND);
		emailIntent.setData(Uri.parse("mailto:"));

		emailIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.req_cat));
		emailIntent.putExtra(Intent.EXTRA_TEXT, msg);
		String[] to ={"requests@mail.example"};
		emailIntent.putExtra(Intent.EXTRA_EMAIL,to);
		emailIntent.setType("message/rfc822");

		startActivity(Intent.createChooser(emailIntent, "Email"));
	}
	/**
	 * Holds the most recently shown request dialog so the keyboard Done handler can dismiss it
	 * before reopening.
	 */
	AlertDialog level_dialog;

	/**
	 * Shows a one-field dialog for naming a wanted category; empty input reopens a fresh dialog
	 * with a toast instead of sending.
	 */
	void requestItem(){
		LayoutInflater factory = LayoutInflater.from(getActivity());
		final View textEntryView = factory.inflate(R.layout.edit_text_dialog, (ViewGroup)layout.getRootView(),false);
		final EditText etTag =(EditText) textEntryView.findViewById(R.id.edit);
		etTag.setHint(R.string.req_cat_hint);
		etTag.setOnEditorActionListener(new EditText.OnEditorActionListener() {

			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// Only the Done action is handled, but true is returned for every action, so the
				// editor consumes them all.
				if(actionId ==EditorInfo.IME_ACTION_DONE){
					if(!etTag.getText().toString().equalsIgnoreCase(""))
						sendEmail(etTag.getText().toString());
					else{
						// The old dialog is dismissed here because a keyboard action does not
						// close it, unlike the dialog buttons below.
						level_dialog.dismiss();
						requestItem();
						Toast.makeText(getActivity(), R.string.req_cat_empty, Toast.LENGTH_LONG).show();
					}
				}
				return true;
			}
		});
		TextView msg =(TextView) textEntryView.findViewById(R.id.text);
		msg.setText(R.string.req_cat_msg);
		

		level_dialog = new AlertDialog.Builder(getActivity())
		.setTitle(R.string.req_cat)
		.setView(textEntryView)
		.setPositiveButton(R.string.request, new DialogInterface.OnClickListener() {  
			public void onClick(DialogInterface dialog, int whichButton) {
				// Whitespace-only text is not empty here, so it is sent; only a zero-length entry
				// reopens the dialog.
				if(!etTag.getText().toString().equalsIgnoreCase(""))
					sendEmail(etTag.getText().toString());
				else{
					requestItem();
					Toast.makeText(getActivity(), R.string.req_cat_empty, Toast.LENGTH_LONG).show();
				}
			}
		})
		.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {  
			public void onClick(DialogInterface dialog, int whichButton) { }
		})
		.create();
		level_dialog.show();
		
	}
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		inflater.inflate(R.menu.categories, menu);
		refresh = menu.findItem(R.id.refresh_cat);
		req=menu.findItem(R.id.request_item);
		// Both items start hidden and are shown by onLoadFinished once a load result is ready.
		refresh.setVisible(false);
		req.setVisible(false);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		switch (item.getItemId()) {
		case R.id.refresh_cat:
			// Refreshing hides the list and menu items again and restarts loader 0, which builds a
			// new CategoriesLoader through onCreateLoader and so clears connection_error first.
			setListShown(false);
			refresh.setVisible(false);
			req.setVisible(false);
			getLoaderManager().restartLoader(0,null ,this);
			break;
		case R.id.request_item:
			requestItem();
			break;

		default:
			break;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// The name is committed synchronously under "CAT", where getCurrentCategory and onResume
		// read it back later.
		PreferenceManager.getDefaultSharedPreferences(getActivity()).edit().putString("CAT", categoriesList.get(position)
				.getCat_name()).commit();
		// Flags the content list to load anew and empties the shared content list, so onResume
		// skips recomputing counts unless that list has been filled again.
		ContentListFragment.startLoader=true;
		Data_Loader.getInstance().contentList.clear();		
		Intent i = new Intent(getActivity(), CategoryExplorer.class);
		startActivity(i);
	}

	/**
	 * Background loader that builds the category list from the network, writing everything it
	 * receives to the local database, or from the database alone when nothing usable arrives. It
	 * caches its last result in mdata.
	 */
	public static class CategoriesLoader extends
	AsyncTaskLoader<List<CategoryItem>> {

		// We hold a reference to the Loader's data here.
		List<CategoryItem> mdata;
		Context mContext;
		JSONParser jParser = new JSONParser();
		String url_getCat = "https://categories.example/classroom/get_category_new.php";

		@Override
		public List<CategoryItem> loadInBackground() {
			return fetchCategories();
		}

		ArrayList<CategoryItem> fetchCategories() {

			ArrayList<CategoryItem> temp = new ArrayList<CategoryItem>();
			// The language preference goes into the POST body as "lang" and is also compared with
			// the language stored in each count row.
			String co=PreferenceManager.getDefaultSharedPreferences(getContext().getApplicationContext()).getString(lang, defLang);
			Bundle params = new Bundle();
			params.putString("lang", co);
			JSONObject json = jParser.makeHttpRequest(url_getCat, "POST", params, getContext());
			int success;
			// Any JSONException, or a NullPointerException such as one from a null reply, stops
			// parsing and leaves temp with whatever items were added so far.
			try {
				try {
					success = json.getInt("success");

					if (success == 1) {
						JSONArray products = json.getJSONArray("category");
						checkDB();
						// The category table is dropped only when the first entry has a name; an
						// empty array throws here, and the catch leads to the database fallback.
						if(products.getJSONObject(0).has("category_name")){
							DBLoader.db.drop("Categories");
						}
						for (int i = 0; i < products.length(); i++) {						

							JSONObject c = products.getJSONObject(i);
							String name = c.getString("category_name");							
							DBLoader.db.insert_Categories(name, c.getInt("category_id"));
							Cursor countItem = DBLoader.db
									.getContentCount(name);
							int newContents = 0;
							int pretotal =0;
							// A stored count row in another language drops the whole count table,
							// and the server total becomes the baseline; in the same language, the
							// baseline stays the stored column 0 value. For a stored 40 and a
							// server total of 45, newContents is 5 and the row is deleted so it
							// can be rewritten as 40 then 45.
							if (countItem != null
									&& countItem.getCount() > 0) {
								if(!countItem.getString(3).equalsIgnoreCase(co)){
									DBLoader.db.drop("ContentCount");
									pretotal =c.getInt("total_count");
								}else{
									newContents = c.getInt("total_count")
											- countItem.getInt(0);
									pretotal=countItem.getInt(0);
									DBLoader.db.deleteContentCount(name);

								}
							}
							if (countItem != null)
								countItem.close();
							// With no usable stored row, the baseline is the current total, so a
							// first-seen category reports zero new items.
							if(pretotal==0)
								pretotal=c.getInt("total_count");
							// A count row is written only when last_row is not the text "null";
							// otherwise the category keeps no count row after this pass.
							if(!c.getString("last_row").equalsIgnoreCase("null"))
								DBLoader.db.insert_content_count(pretotal, c.getInt("total_count"),
									name,co);
							JSONArray sub = c.getJSONArray("sub_category");
							// Each category's sub-category rows live in a table named after it
							// with a "_Sub" suffix, cleared and refilled on each fetch.
							DBLoader.db.drop(name+"_Sub");
							String subCat="";
							for (int j = 0; j < sub.length(); j++) {
								 							
								DBLoader.db.insert_Sub_Categories(name+"_Sub", 
										sub.getJSONObject(j).getString("sub_cat"),sub.getJSONObject(j).getInt("sub_total")); 
								// Builds HTML with a bold bullet before each sub-category, showing
								// "Happy_Birthday" as "Birthday"; the length check makes the first
								// entry replace the empty string rather than append to it.
								if(sub.getJSONObject(j).getString("sub_cat").equalsIgnoreCase("Happy_Birthday")){
									if(subCat.length()<=1)
										subCat="<b>&#8226;</b>Birthday";
									else
										subCat=subCat+"<b>&#8226;</b>Birthday";
								}else{
									if(subCat.length()<=1)
										subCat="<b>&#8226;</b>"+sub.getJSONObject(j).getString("sub_cat");
									else
										subCat=subCat+"<b>&#8226;</b>"+sub.getJSONObject(j).getString("sub_cat");
								}
							}
							// A category with no sub-categories is stored in the database but left
							// out of the displayed list.
							if(!subCat.replaceAll(" ", "").equalsIgnoreCase(""))
								temp.add(new CategoryItem(c.getInt("total_count"),
										newContents, name,
										"<font color='#F420B1'>" + subCat + "</font>",
										c.getInt("category_id")));
							// This local array shadows the static lang preference key for the rest
							// of the loop body; its entries other than the text "null" go to a
							// per-category "_Lang" table.
							JSONArray lang =c.getJSONArray("language");
							for(int j=0;j<lang.length();j++){
								String language =lang.getJSONObject(j).getString("cat_lang");
								if(!language.equalsIgnoreCase("null"))
								  DBLoader.db.insert_lang(name+"_Lang", language);
							}
						}
					}
				} catch (JSONException e) {

				}
			} catch (NullPointerException e) {

			}
			// An empty result from any cause, including a failed request, falls back to the rows
			// stored by an earlier fetch.
			if(temp.size()==0)
				temp.addAll(loadFrom_db());
			return temp;
		}

		/**
		 * Rebuilds items from the stored category table, reading column 0 as the name and column 1
		 * as the ID. For each, a count row in the current language gives newTotal from column 1
		 * and newContents as column 1 minus column 0; a row in another language drops the count
		 * table and leaves both at zero.
		 */
		ArrayList<CategoryItem> loadFrom_db(){
			ArrayList<CategoryItem> temp2 = new ArrayList<CategoryItem>();
			checkDB();		
			Cursor cat=DBLoader.db.get_Categories();
			if(cat!=null && cat.getCount()>0){
				do{
					String co=PreferenceManager.getDefaultSharedPreferences(getContext().getApplicationContext()).getString(lang, defLang);
					Cursor countItem = DBLoader.db
							.getContentCount(cat.getString(0));
					int newTotal=0,newContents = 0;
					if (countItem != null
							&& countItem.getCount() > 0) {
						if(!countItem.getString(3).equalsIgnoreCase(co))
							DBLoader.db.drop("ContentCount");
						else{
							newTotal=countItem.getInt(1);
							newContents = countItem.getInt(1)
								- countItem.getInt(0);
						}
					}
					if (countItem != null)
						countItem.close();
					String subCat="";
					Cursor sub_cat=DBLoader.db.get_Sub_Categories(cat.getString(0)+"_Sub");
					if(sub_cat!=null && sub_cat.getCount()>0){
						do{
							if(sub_cat.getString(0).equalsIgnoreCase("Happy_Birthday")){
								if(subCat.length()<=1)
									subCat="<b>&#8226;</b>Birthday";
								else
									subCat=subCat+"<b>&#8226;</b>Birthday";
							}else{
								if(subCat.length()<=1)
									subCat="<b>&#8226;</b>"+sub_cat.getString(0);
								else
									subCat=subCat+"<b>&#8226;</b>"+sub_cat.getString(0);
							}

						}while(sub_cat.moveToNext());
					}
					if(sub_cat!=null)
						sub_cat.close();
					if(!subCat.replaceAll(" ", "").equalsIgnoreCase(""))
						temp2.add(new CategoryItem(
							newTotal ,
							newContents,
							cat.getString(0),
							"<font color='#F420B1'>"
							+ subCat
							+ "</font>",cat.getInt(1)));					
				}while(cat.moveToNext());
			}
			if(cat!=null)
				cat.close();
			return temp2;
		}

		public CategoriesLoader(Context context) {
			super(context);
		}

		/**
		 * Called when there is new data to deliver to the client. The super
		 * class will take care of delivering it; the implementation here just
		 * adds a little more logic.
		 */
		@Override
		public void deliverResult(List<CategoryItem> data) {
			// Sorts by descending new-item count through CategoryItem.compareTo before delivering.
			Collections.sort(data);
			if (isReset()) {
				// An async query came in while the loader is stopped. We don't
				// need the result.
				if (data != null) {
					onReleaseResources(data);
				}
			}
			// onReleaseResources does nothing for a plain list, so these release calls have no
			// effect.
			List<CategoryItem> oldApps = data;
			mdata = data;

			if (isStarted()) {
				// If the Loader is currently started, we can immediately
				// deliver its results.
				super.deliverResult(data);
			}

			if (oldApps != null) {
				onReleaseResources(oldApps);
			}
		}

		/**
		 * Handles a request to start the Loader.
		 */
		@Override
		protected void onStartLoading() {
			// A cached result is delivered at once, then a new load is forced when content changed
			// or nothing is cached; connection_error is raised so the finished load triggers a
			// network check.
			if (mdata != null) {
				// If we currently have a result available, deliver it
				// immediately.
				deliverResult(mdata);
			}
			
			if (takeContentChanged() || mdata == null) {
				
				connection_error = true;
				forceLoad();
			}
		}

		/**
		 * Handles a request to stop the Loader.
		 */
		@Override
		protected void onStopLoading() {
			// Attempt to cancel the current load task if possible.
			cancelLoad();
		}

		/**
		 * Handles a request to cancel a load.
		 */
		@Override
		public void onCanceled(List<CategoryItem> data) {
			super.onCanceled(data);

			onReleaseResources(data);
		}

		/**
		 * Handles a request to completely reset the Loader.
		 */
		@Override
		protected void onReset() {
			super.onReset();

			// Ensure the loader is stopped
			onStopLoading();

			if (mdata != null) {
				onReleaseResources(mdata);
				mdata = null;
			}
		}

		/**
		 * Helper function to take care of releasing resources associated with
		 * an actively loaded data set.
		 */
		protected void onReleaseResources(List<CategoryItem> apps) {
			// For a simple List<> there is nothing to do.
		}
		/**
		 * Same database preparation as the fragment's checkDB, but using the loader's context,
		 * since this static class has no activity.
		 */
		void checkDB(){
			if(DBLoader.db == null)
				new DBLoader(getContext().getApplicationContext());
			else
				try{
				DBLoader.db.open();
				}catch(Exception e){
					
				}
		}

	}

	@Override
	public Loader<List<CategoryItem>> onCreateLoader(int arg0, Bundle arg1) {
		// Every new loader starts with the flag cleared; it is set again only if onStartLoading
		// forces a load.
		connection_error = false;
		return new CategoriesLoader(getActivity());
	}

	@Override
	public void onLoadFinished(Loader<List<CategoryItem>> arg0,
			List<CategoryItem> data) {
		// Old rows are cleared before the new ones are added, and an empty result raises an error
		// toast.
		categoriesList.clear();
		// When the flag is set, the device's network state is checked and a toast is shown if it
		// is offline.
		if (connection_error)
			checkConnection(getActivity());
		categoriesList.addAll(data);
		if (data.size() == 0)
			Toast.makeText(getActivity(), getResources().getString(R.string.error), Toast.LENGTH_LONG).show();
		if(refresh!=null){
			refresh.setVisible(true);
			req.setVisible(true);
		}
		setListShown(true);
		mCategoryListAdapter.notifyDataSetChanged();
	}

	@Override
	public void onLoaderReset(Loader<List<CategoryItem>> arg0) {

	}

	/**
	 * One list row: the category name and ID, the HTML sub-category text, the total count and the
	 * count of new items.
	 */
	static class CategoryItem implements Comparable<CategoryItem> {
		int newTotal=0;
		int catID=0;
		int newContentsCount=0;
		String cat_name = "";
		String sub_cat="";
		public String getSub_cat() {
			return sub_cat;
		}

		public void setSub_cat(String sub_cat) {
			this.sub_cat = sub_cat;
		}
		

		

		public int getNewTotal() {
			return newTotal;
		}

		public void setNewTotal(int newTotal) {
			this.newTotal = newTotal;
		}

		public int getNewContentsCount() {
			return newContentsCount;
		}

		public void setNewContentsCount(int newContentsCount) {
			this.newContentsCount = newContentsCount;
		}

		public CategoryItem(int newTotal,int newContents,
				String cat_name,String sub_cat,int catID) {
			this.newTotal = newTotal;
			this.newContentsCount=newContents;
			this.cat_name = cat_name;
			this.sub_cat=sub_cat;
			this.catID=catID;
		}

		public int getCatID() {
			return catID;
		}

		public void setCatID(int catID) {
			this.catID = catID;
		}

		public String getCat_name() {
			return cat_name;
		}

		public void setCat_name(String cat_name) {
			this.cat_name = cat_name;
		}

		/**
		 * When both IDs are positive, a higher new count sorts first, so 5 comes before 2; if
		 * either ID is zero or below, it returns 1, placing this item after the other.
		 */
		@Override
		public int compareTo(CategoryItem another) {
			return (catID > 0 && another.catID >0) ?
					-((Integer) newContentsCount).compareTo(another.newContentsCount) :1;
		}

	}

	/**
	 * Shows the no-network toast when there is no active network or it is neither connected nor
	 * connecting.
	 */
	void checkConnection(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		if (info == null || !info.isConnectedOrConnecting())
			Toast.makeText(context, R.string.no_network_connection_toast,
					Toast.LENGTH_LONG).show();

	}

	/**
	 * Opens the named asset, falling back to place_holder.png when opening throws or the stream
	 * reports zero bytes available, then decodes it; an IOException, including a missing
	 * placeholder, returns null.
	 */
	private Bitmap getImage(String category) {
		Bitmap bitmap = null;
		final AssetManager mgr = getActivity().getAssets();

		InputStream in = null;
		try {
			try {
				in = mgr.open(category);
			} catch (Exception e) {
				in = mgr.open("place_holder.png");
			}
			if (in == null || in.available() == 0) {
				if (in != null)
					in.close();
				in = mgr.open("place_holder.png");
			}

			bitmap = BitmapFactory.decodeStream(in);
			in.close();

		} catch (IOException e1) {

		}

		return bitmap;
	}

	String getCurrentCategory() {
		return PreferenceManager.getDefaultSharedPreferences(getActivity()).getString("CAT", "");
	}

	/**
	 * Linear search for the saved category name; it returns 0 when the name is absent, so the
	 * first row is the one updated.
	 */
	int getCategoryIndex() {
		for (int i = 0; i < categoriesList.size(); i++) {

			if (categoriesList.get(i).getCat_name().equals(getCurrentCategory()))
				return i;
		}
		return 0;

	}

	@Override
	public void onResume() {
		// Counts are recomputed only when the shared content list has items and categories are
		// loaded.
		checkDB();
		if (Data_Loader.getInstance().contentList != null
				&& Data_Loader.getInstance().contentList.size() > 0
				&& categoriesList != null && categoriesList.size() > 0) {
			int t = getCategoryIndex();
			Cursor countItem = DBLoader.db
					.getContentCount(getCurrentCategory());
			if (countItem != null && countItem.getCount() > 0) {
				// New items become the row's total minus the stored column 0 baseline; with a
				// total of 45 and a stored 45, the row shows no new items.
				int precount=categoriesList.get(t).getNewTotal()-countItem.getInt(0);
				categoriesList.get(t).setNewContentsCount(precount);
			} else {
				// Without a count row, every category loses its counts, which hides all count
				// labels, not just the selected one.
				for (int i = 0; i < categoriesList.size(); i++){
					categoriesList.get(i).setNewContentsCount(0);
					categoriesList.get(i).setNewTotal(0);
				}
				categoriesList.get(t).setNewContentsCount(0);
			}
			if (countItem != null)
				countItem.close();
		}
		// The adapter is refreshed on every resume, even when nothing was recomputed.
		mCategoryListAdapter.notifyDataSetChanged();
		super.onResume();
	}
}
