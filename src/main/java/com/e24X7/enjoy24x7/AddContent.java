/*
 * Fragment for posting a text entry under the current category, with a tag picked from the host
 * CategoryExplorer's sub-categories and a language chosen in a LanguagePicker dialog. A click on
 * post checks the tag, the text and the language label, then opens the picker. The picker's
 * callback flips the view to its busy child and restarts loader 1. The loader posts the fields in
 * the background and reports whether the reply's "success" equals 1. On success the text is
 * cleared, a success bar fades in and out, the language is stored per category and any listener is
 * told; on failure the saved language is restored and the activity shows its error.
 */
package com.e24X7.enjoy24x7;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.AsyncTaskLoader;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class AddContent extends Fragment implements View.OnClickListener,
		LanguagePicker.LanguagePickerListener {
	Button post;
	EditText edit_content;
	TextView sel_lang;
	Spinner spinner;
	LanguagePicker picker;
	View Success_bar;
	/**
	 * Runs the delayed fade-out of the success bar; onPause removes any pending run.
	 */
	Handler success_handler = new Handler();
	Runnable mRunnable;
	ViewFlipper switcher;
	private static String lang = "LANGUAGE";
	private static String defLang = "English";
	/**
	 * Static, so every instance of this fragment shares the last user id read; 0 means none is
	 * saved.
	 */
	private static int USER_ID = 0;
	private static String USER_ID_PREF = "USER_ID";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		ArrayList<String> sp = new ArrayList<String>();
		sp.add("Select Category");
		// The host must be a CategoryExplorer; index 0 holds the prompt, which the post check
		// rejects.
		sp.addAll(((CategoryExplorer) getActivity()).sub_categories);
		// Removes only the first "All"; if there is none the list is unchanged.
		sp.remove("All");
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(),
				R.layout.add_content_spinner_item, android.R.id.text1, sp) {
			@Override
			public View getDropDownView(int position, View convertView,
					ViewGroup parent) {
				View view = super.getDropDownView(position, convertView, parent);
				TextView textView = (TextView) view
						.findViewById(android.R.id.text1);
				textView.setTextAppearance(getActivity(),
						android.R.style.TextAppearance_Medium);
				textView.setTextColor(Color.BLACK);
				return view;
			}
		};
		adapter.setDropDownViewResource(R.layout.support_simple_spinner_dropdown_item);
		spinner.setAdapter(adapter);
		spinner.setSelection(0);
		
		// Read here so that addContent can skip the preference lookup when the id is already at
		// least 1.
		USER_ID = PreferenceManager.getDefaultSharedPreferences(
				getActivity().getApplicationContext()).getInt(USER_ID_PREF, 0);

		String co = PreferenceManager.getDefaultSharedPreferences(
				getActivity().getApplicationContext()).getString(lang, defLang);
		sel_lang.setText(co);
		super.onActivityCreated(savedInstanceState);
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onPause() {
		super.onPause();
		Success_bar.clearAnimation();
		Success_bar.setVisibility(View.GONE);
		if (mRunnable != null)
			success_handler.removeCallbacks(mRunnable);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.add_content, container, false);
		post = (Button) v.findViewById(R.id.post_content);
		edit_content = (EditText) v.findViewById(R.id.edit_content);
		sel_lang = (TextView) v.findViewById(R.id.country);
		String currentCategory = getCurrentCategory();
		// The hint drops the category's last character, so "Quotes" shows as "Quote"; this needs a
		// non-empty stored category, as do the toasts at the post checks.
		edit_content.setHint(getResources().getString(R.string.hint_content) + currentCategory.substring(0, currentCategory.length() - 1) + getResources().getString(R.string.here));
		switcher = (ViewFlipper) v.findViewById(R.id.profileSwitcher);
		Success_bar = v.findViewById(R.id.success_bar);
		spinner = (Spinner) v.findViewById(R.id.spinner);
		picker = LanguagePicker.newInstance("Language Picker", 1);
		picker.setListener(this);
		sel_lang.setOnClickListener(this);
		post.setOnClickListener(this);
		
		return v;
	}
	
	public void resetValues(){
		spinner.setSelection(0);

		String co = PreferenceManager.getDefaultSharedPreferences(
				getActivity().getApplicationContext()).getString(lang, defLang);
		sel_lang.setText(co);
	}
	
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}

	String getCurrentCategory() {
		return PreferenceManager.getDefaultSharedPreferences(getActivity())
				.getString("CAT", "");
	}

	@Override
	public void onClick(View v) {

		String co = PreferenceManager.getDefaultSharedPreferences(
				getActivity().getApplicationContext()).getString(lang, defLang);

		switch (v.getId()) {
		case R.id.post_content:
			
			
			String tag = (String) spinner.getSelectedItem();
			// Rejects the prompt row and any tag that is empty once spaces are removed, then
			// reopens the spinner so the user can pick a tag.
			if (spinner.getSelectedItemPosition()==0 || tag == null || tag.replaceAll(" ", "").equals("")) {
				Toast.makeText(getActivity(), getResources().getString(R.string.add_tag), Toast.LENGTH_LONG).show();
				spinner.performClick();
			}
			else if (tag.contains(" ")) {
				Toast.makeText(getActivity(), getResources().getString(R.string.no_space)+getCurrentCategory().substring(0, getCurrentCategory().length() - 1), Toast.LENGTH_LONG).show();
			} 
			else if (edit_content.getText().toString() == null || edit_content.getText().toString().replaceAll(" ", "").equals("")) {
				Toast.makeText(getActivity(), getResources().getString(R.string.add_content)+getCurrentCategory().substring(0, getCurrentCategory().length() - 1), Toast.LENGTH_LONG).show();
			} 
			else if(sel_lang.getText().toString().equalsIgnoreCase("Select Country")) {
				Toast.makeText(getActivity(), getResources().getString(R.string.Country_sel_msg), Toast.LENGTH_LONG).show();
			}
			else {
				// Preselects the saved language before the dialog opens; the upload starts only
				// from onSelectLanguage.
				picker.itemSelected(co);
				picker.show(getFragmentManager(), "COUNTRY_PICKER");
			}

			break;

		default:
			break;
		}

	}

	
	/**
	 * Loader callbacks for one upload; a new instance is passed on each restartLoader call.
	 */
	class upload_content implements LoaderManager.LoaderCallbacks<Boolean> {

		@Override
		public Loader<Boolean> onCreateLoader(int arg0, Bundle arg1) {
			final AsyncTaskLoader<Boolean> loader = new AsyncTaskLoader<Boolean>(
					getActivity()) {

				@Override
				public Boolean loadInBackground() {
					return addContent(getContext());
				}

			};
			// Starts the load at once; this loader does not override onStartLoading, so nothing
			// else would begin the work.
			loader.forceLoad();
			return loader;
		}

		@Override
		public void onLoadFinished(Loader<Boolean> arg0, Boolean isOk) {
			// Leaves the busy child that onSelectLanguage showed, whatever the result.
			switcher.setDisplayedChild(0);
			if(!isOk){
				// Puts back the saved language, replacing the one the picker just wrote into the
				// label.
				String co = PreferenceManager.getDefaultSharedPreferences(
						getActivity().getApplicationContext()).getString(lang, defLang);
				sel_lang.setText(co);
				show_Error();
			}
			else{
				
			edit_content.setText("");
			Success_bar.setVisibility(View.VISIBLE);
			Animation animation = AnimationUtils.loadAnimation(getActivity(),
					R.anim.fade_in);
			Success_bar.startAnimation(animation);
			mRunnable = new Runnable() {

				@Override
				public void run() {
					Animation animation = AnimationUtils.loadAnimation(
							getActivity(), R.anim.fade_out);
					Success_bar.startAnimation(animation);
					Success_bar.setVisibility(View.GONE);

				}
			};
			// Hides the bar after 2000 ms unless onPause cancels it first.
			success_handler.postDelayed(mRunnable, 2000L);
			((CategoryExplorer)getActivity()).error_msg.setVisibility(View.GONE);
			if(sel_lang.getText().toString()!=null)
				{   
					
					// Stores the posted language under the category name plus "_Lang", so "Quotes"
					// becomes the key "Quotes_Lang".
					DBLoader.db.insert_lang(getCurrentCategory()+"_Lang", sel_lang.getText().toString());
					if (mContentUpdateListener != null) {
						mContentUpdateListener.onContentUpdated(sel_lang
								.getText().toString());
					}
				}
				
			}
		}

		@Override
		public void onLoaderReset(Loader<Boolean> arg0) {

		}
	}

	// Runs on the loader's thread, where the fragment may have left its activity, so preferences
	// and the request go through the loader's context.
	boolean addContent(Context context) {

		// Building Parameters
		JSONParser jParser = new JSONParser();
		// Create Content url
		String url_add_content = "https://content-host.example/classroom/add_content_new.php";
		Bundle params = new Bundle();
		// Only when the cached id is below 1 is it read again, with 0 as the default.
		if (USER_ID < 1)
			USER_ID = PreferenceManager.getDefaultSharedPreferences(
					context).getInt(USER_ID_PREF, 0);
		// Each single quote is doubled before sending, so "it's" is sent as "it''s".
		params.putString("content_body", edit_content.getText().toString()
				.replaceAll("'", "''"));
		params.putString("category", PreferenceManager.getDefaultSharedPreferences(context).getString("CAT", ""));
		// The id is sent as its decimal text, so 42 becomes "42".
		params.putString("author", ""+USER_ID);
		params.putString("lang", sel_lang.getText().toString());
		// The tag gets the same quote doubling as the body.
		params.putString("tag", ((String)spinner.getSelectedItem()).replaceAll("'", "''"));

		JSONObject object = jParser.makeHttpRequest(url_add_content, "POST",
				params, context);
		// Returns true only when the reply has an integer "success" of 1; a missing key gives a
		// JSONException and a null reply gives a NullPointerException, and both end in false.
		try {
			if (object.getInt("success") == 1)
				return true;
		} catch (JSONException e) {
			e.printStackTrace();
		} catch(NullPointerException e){
			
		}
		return false;
	}

	// Interface notified after content has been posted
	public interface OnContentUpdateListener {
		public void onContentUpdated(String country);
	}

	// Listener notified after a successful post
	OnContentUpdateListener mContentUpdateListener = null;

	// Provide a public method for setting the listener
	public void setOnContentUpdateListener(OnContentUpdateListener listener) {
		mContentUpdateListener = listener;
	}

	void show_Error() {
		((CategoryExplorer) getActivity()).show_Error();
	}

	@Override
	public void onSelectLanguage(String name) {
		// The id is read again here; with 0 nothing changes and no upload starts.
		USER_ID = PreferenceManager.getDefaultSharedPreferences(
				getActivity()).getInt(USER_ID_PREF, 0);
		if(USER_ID!=0){
		sel_lang.setText(name);
		switcher.setDisplayedChild(1);
		// Restarting with id 1 drops any earlier load under that id, so one upload runs per
		// language choice.
		getLoaderManager().restartLoader(1, null, new upload_content());
		}

	}
}
