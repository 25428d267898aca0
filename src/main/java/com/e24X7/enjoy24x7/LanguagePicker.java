/*
 * Dialog that lists language names for the category stored under the CAT preference and reports
 * the one the user taps. onCreateView builds all of its state. Languages read from the database
 * form the available list, and option 1 appends the remaining names, sorted, from a raw JSON
 * resource. allCountriesList keeps every entry, while selectedCountriesList is the search-filtered
 * list, the same object the adapter renders, so each change to it is followed by
 * notifyDataSetChanged. A tap stores the choice, notifies the listener and dismisses the dialog;
 * updateAvail does nothing until onCreateView has created the lists.
 */
package com.e24X7.enjoy24x7;

import android.annotation.SuppressLint;
import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class LanguagePicker extends DialogFragment implements
		Comparator<String> {

	/**
	 * Receives the text of the tapped row.
	 */
	public interface LanguagePickerListener {
		public void onSelectLanguage(String code);
	}

	private ListView countryListView;
	LanguageListAdapter adapter; // custom ListAdapter for ListView
	private List<String> selectedCountriesList, allCountriesList,
			availCountriesList;
	private LanguagePickerListener listener;
	private EditText searchEditText;
	/**
	 * Comes from newInstance: 0 lists only available languages and shows a start-up footer, 1 also
	 * lists every other name.
	 */
	int option = 0;// 0 for start up lang,1 for other lang
	Handler mHandler = new Handler();
	Runnable mRunnable;

	/**
	 * Current choice; it decides which row's radio button is checked and where the list scrolls
	 * when the dialog opens.
	 */
	String selectedlang = "English";

	public void setListener(LanguagePickerListener listener) {
		this.listener = listener;
	}

	public EditText getSearchEditText() {
		return searchEditText;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
	}

	void checkDB() {
		if (DBLoader.db == null)
			new DBLoader(getActivity().getApplicationContext());
		else
			try {
				DBLoader.db.open();
			} catch (Exception e) {
			}
	}

	String getCurrentCategory() {
		return PreferenceManager.getDefaultSharedPreferences(getActivity())
				.getString("CAT", "");
	}

	void itemSelected(String co) {
		selectedlang = co;
	}

	/**
	 * Queries the category name plus "_Lang", so category X reads X_Lang, and collects column 0 of
	 * each row in order. The do-while reads the current row before advancing; a null or empty
	 * cursor yields an empty list.
	 */
	ArrayList<String> getAvailLang() {
		ArrayList<String> merge = new ArrayList<String>();
		Cursor dl = DBLoader.db.get_language(getCurrentCategory() + "_Lang");
		if (dl != null && dl.getCount() > 0) {
			do {
				merge.add(dl.getString(0));
			} while (dl.moveToNext());
		}
		if (dl != null)
			dl.close();
		return merge;
	}

	/**
	 * Moves lang to the top of every list. Example: all=[A,B,C], avail=[A,B], lang=C: C is
	 * removed, then inserted at index 0, giving all=[C,A,B]. If lang is already available it is
	 * only removed from all and selected.
	 */
	void updateAvail(String lang) {
		if (allCountriesList != null) {
			allCountriesList.remove(lang);
			selectedCountriesList.remove(lang);
			if (!availCountriesList.contains(lang)) {
				availCountriesList.add(0, lang);
				allCountriesList.add(0, lang);
				selectedCountriesList.add(0, lang);
			}
			adapter.notifyDataSetChanged();
		}
	}

	/**
	 * Appends the alphabetized names from the raw countries resource that
	 * are not listed yet.
	 */
	private List<String> getAllCountries() {
		// The names are the JSON values, not the keys. Any failure returns null before anything is
		// appended, leaving the lists unchanged.
		if (allCountriesList != null) {
			try {
				List<String> tempCountriesList = new ArrayList<String>();

				String allCountriesString = readFileAsString(getActivity());
				JSONObject jsonObject = new JSONObject(allCountriesString);
				Iterator<?> keys = jsonObject.keys();

				while (keys.hasNext()) {
					String key = (String) keys.next();

					if (!allCountriesList.contains(jsonObject.getString(key)))
						tempCountriesList.add(jsonObject.getString(key));
				}

				// Uses compare below, a case-sensitive natural order, so "Zulu" sorts before
				// "afrikaans".
				Collections.sort(tempCountriesList, this);

				allCountriesList.addAll(tempCountriesList);
				selectedCountriesList.addAll(tempCountriesList);
				return allCountriesList;
			} catch (JSONException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} catch (NullPointerException e) {
			}
		}
		return null;
	}

	/**
	 * Reads the small raw countries resource into a String.
	 */
	private static String readFileAsString(Context context) throws IOException {
		// Lines are joined without separators, which is harmless for JSON because line breaks
		// there are only whitespace.
		InputStream inputStream = (context.getResources().openRawResource(
				R.raw.countries));

		BufferedReader in = new BufferedReader(
				new InputStreamReader(inputStream));
		StringBuffer buf = new StringBuffer();
		String line = null;
		while ((line = in.readLine()) != null) {
			buf.append(line);
		}
		in.close();
		return buf.toString();
	}

	// Factory
	public static LanguagePicker newInstance(String dialogTitle, int opt) {
		LanguagePicker picker = new LanguagePicker();
		Bundle bundle = new Bundle();
		bundle.putString("dialogTitle", dialogTitle);
		// opt travels as a string and is parsed back with Integer.parseInt in onCreateView.
		bundle.putString("opt", opt + "");
		picker.setArguments(bundle);
		picker.setStyle(DialogFragment.STYLE_NORMAL,
				android.R.style.Theme_Translucent_NoTitleBar);

		return picker;
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onPause() {
		super.onPause();
		// Cancels the pending scroll if the dialog pauses within the 100 ms delay.
		if (mRunnable != null)
			mHandler.removeCallbacks(mRunnable);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.language_picker, container,
				false);
		Bundle args = getArguments();
		if (args != null) {
			option = Integer.parseInt(args.getString("opt"));
			String dialogTitle = args.getString("dialogTitle");
			getDialog().setTitle(dialogTitle);
		}
		allCountriesList = new ArrayList<String>();
		selectedCountriesList = new ArrayList<String>();
		availCountriesList = new ArrayList<String>();
		availCountriesList.addAll(getAvailLang());

		// Both lists start as the available languages, and option 1 then appends the rest, so
		// available entries stay at the top.
		allCountriesList.addAll(availCountriesList);
		selectedCountriesList.addAll(allCountriesList);
		if (option == 1) {
			// add all the languages that are not in available list
			getAllCountries();
		}

		searchEditText = (EditText) view.findViewById(R.id.country_picker_search);
		countryListView = (ListView) view
				.findViewById(R.id.country_picker_listview);
		if (option == 0) {
			searchEditText.setHint(getCurrentCategory()
					+ " "
					+ getResources().getString(
							R.string.avail_in));
			TextView tv = new TextView(getActivity());
			tv.setGravity(Gravity.CENTER);
			tv.setPadding(0, 5, 0, 5);
			tv.setTextColor(0xff304090);
			// The footer is added as non-selectable and takes no slot in selectedCountriesList, so
			// click positions still map directly into that list.
			countryListView.addFooterView(tv, null, false);

			tv.setText(getResources().getString(R.string.start_up));
		} else
			searchEditText.setHint(getCurrentCategory()
					+ " "
					+ getResources().getString(R.string.up_to));

		adapter = new LanguageListAdapter(getActivity(), selectedCountriesList);
		countryListView.setAdapter(adapter);
		// Scrolls after 100 ms to the first exact match of selectedlang in the displayed list.
		mRunnable = new Runnable() {
			@Override
			public void run() {
				countryListView.setSelection(selectedCountriesList
						.indexOf(selectedlang));
			}
		};
		mHandler.postDelayed(mRunnable, 100l);

		/**
		 * Item Click Listener
		 */
		countryListView
				.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
					@Override
					public void onItemSelected(final AdapterView<?> adapterView,
							final View view, final int position, long l) {
						((RadioButton) view.findViewById(
								R.id.selected)).setChecked(true);
					}

					@Override
					public void onNothingSelected(AdapterView<?> adapterView) {
					}
				});
		countryListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1,
					int position, long arg3) {
				// position indexes selectedCountriesList, the filtered list currently shown, so
				// the chosen name matches the tapped row even during a search.
				selectedlang = selectedCountriesList.get(position);
				adapter.notifyDataSetChanged();
				if (listener != null) {
					listener.onSelectLanguage(selectedlang);
				}
				dismiss();
			}
		});
		countryListView
				.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
					@Override
					public void onItemSelected(final AdapterView<?> adapterView,
							final View view, final int position, long l) {
						// Keyboard or trackball focus also changes the choice: selectedlang
						// follows the highlighted row, and that row's radio button is checked.
						selectedlang = selectedCountriesList.get(position);
						((RadioButton) view.findViewById(
								R.id.selected)).setChecked(true);
					}

					@Override
					public void onNothingSelected(AdapterView<?> adapterView) {
					}
				});

		searchEditText.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence arg0, int arg1, int arg2,
					int arg3) {
			}

			@Override
			public void beforeTextChanged(CharSequence arg0, int arg1,
					int arg2, int arg3) {
			}

			@Override
			public void afterTextChanged(Editable arg0) {
				// Each edit rebuilds the displayed list from the full list.
				search(arg0.toString());
			}
		});
		return view;
	}

	@SuppressLint("DefaultLocale")
	private void search(String text) {
		// Case-insensitive substring match using English lowercasing; for example, "AN" keeps
		// "German". Empty text matches every entry and restores the full list in its original
		// order.
		selectedCountriesList.clear();
		for (String country : allCountriesList)
			if (country.toLowerCase(Locale.ENGLISH).contains(
					text.toLowerCase(Locale.ENGLISH)))
				selectedCountriesList.add(country);
		adapter.notifyDataSetChanged();
	}

	class CustomComprtor implements Comparator<String> {
		@Override
		public int compare(String lhs, String rhs) {
			return lhs.compareTo(rhs);
		}
	}

	/**
	 * Ordering used when sorting the JSON names; it is plain String.compareTo.
	 */
	@Override
	public int compare(String lhs, String rhs) {
		return lhs.compareTo(rhs);
	}

	/**
	 * Holds the list it was given by reference, so changes to selectedCountriesList appear after
	 * notifyDataSetChanged.
	 */
	public class LanguageListAdapter extends BaseAdapter {
		List<String> countries;
		LayoutInflater inflater;
		private Context context;

		public LanguageListAdapter(Context context, List<String> quoteList) {
			this.context = context;
			this.countries = quoteList;
			inflater = (LayoutInflater) this.context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public int getCount() {
			return countries.size();
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Rows are recycled through the Cell holder stored in the view's tag. The radio button
			// is reset before the match test because a reused row keeps its last checked state.
			// The match here ignores case, unlike the exact indexOf used for scrolling.
			Cell cell;
			View view = convertView;
			String country = countries.get(position);
			if (convertView == null) {
				cell = new Cell();
				view = inflater.inflate(R.layout.row, parent, false);
				cell.textView = (TextView) view.findViewById(R.id.row_title);
				cell.rb = ((RadioButton) view.findViewById(R.id.selected));
				view.setTag(cell);
			} else {
				cell = (Cell) view.getTag();
			}
			cell.textView.setText(country);
			cell.rb.setChecked(false);
			if (selectedlang.equalsIgnoreCase(country)) {
				cell.rb.setChecked(true);
			}
			return view;
		}

		class Cell {
			public TextView textView;
			public ImageView imageView;
			public RadioButton rb;
		}
	}

}
