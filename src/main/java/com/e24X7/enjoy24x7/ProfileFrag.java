/*
 * Shows the user's profile: a list header with the user's name and numeric id, a checkbox that
 * switches name editing on and off, and a list of rated categories fetched from a server.
 * displayData reads the stored user row from the DBLoader database and keeps the id in default
 * shared preferences and in the static USER_ID, which ProfileLoader reads when it posts its
 * request. Unchecking the edit box starts loader 2 through UpdateName, which posts the new name,
 * writes an AES-encrypted JSON copy to external storage, and then updates the local row. The
 * static flags isError and doNot_showError carry a load failure from the background loader to
 * onLoadFinished.
 */
package com.e24X7.enjoy24x7;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewSwitcher;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.CipherOutputStream;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as its own listener for the refresh click, the name checkbox, the Done key and loader 0's
 * callbacks. The host activity is cast to CategoryExplorer to show or hide errors, so it only runs
 * inside that activity.
 */
public class ProfileFrag extends Fragment implements View.OnClickListener,
        CompoundButton.OnCheckedChangeListener,
        LoaderManager.LoaderCallbacks<List<ProfileFrag.User_Activity_Obj>>,
        TextView.OnEditorActionListener {
    /**
     * Static because ProfileLoader is a static nested class with no fragment reference.
     * ProfileLoader sets it on a JSON or null failure, and onLoadFinished reads it and clears it.
     */
    private static boolean isError = false;
    EditText name;
    TextView uid;
    CheckBox enableEditName;
    ViewSwitcher switcher;
    ViewSwitcher name_switcher;
    ArrayList<User_Activity_Obj> userActivities;
    ListView mListView;
    UserActivityAdapter userObjectAdapter;
    /**
     * Set by loadActivities so that the next failed load shows no error. It is cleared after that
     * failed load, so the suppression lasts for one failure only.
     */
    private static boolean doNot_showError = false;
    /**
     * Zero means no id is known yet. ProfileLoader reloads it from preferences whenever it is
     * below 1.
     */
    private static int USER_ID = 0;
    private static String USER_ID_PREF = "USER_ID";
    /**
     * Built once when the class loads. encrypt writes its single file, named "rename", inside this
     * folder.
     */
    private static String dirname = Environment.getExternalStorageDirectory() + "/Enjoy24X7/";

    /**
     * Makes sure DBLoader.db exists, or reopens it if it does. displayData uses DBLoader.db right
     * after this call, so it relies on the DBLoader constructor setting it. Any exception from
     * open is swallowed.
     */
    void checkDB() {
        if (DBLoader.db == null) {
            new DBLoader(getActivity().getApplicationContext());
        } else {
            try {
                DBLoader.db.open();
            } catch (Exception e) {
                // DO NOTHING
            }
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // Keeps the keyboard hidden on entry so the name field does not raise it.
        getActivity().getWindow().setSoftInputMode(WindowManager
                .LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        // Created before the adapter, because the adapter's getCount reads this list.
        userActivities = new ArrayList<>();
        LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);
        // mListView was found in onCreateView, which runs earlier. The list is passed for layout
        // params only and the view is not attached, and adding it as a header makes it scroll with
        // the rows.
        View headerView = inflater.inflate(R.layout.header_view, mListView, false);
        mListView.addHeaderView(headerView);
        name = (EditText) headerView.findViewById(R.id.name);
        uid = (TextView) headerView.findViewById(R.id.id);
        enableEditName = (CheckBox) headerView.findViewById(R.id.Up_name);
        switcher = (ViewSwitcher) headerView.findViewById(R.id.profileSwitcher);
        name_switcher = (ViewSwitcher) headerView.findViewById(R.id.name_switcher);
        enableEditName.setOnCheckedChangeListener(this);
        headerView.findViewById(R.id.refresh).setOnClickListener(this);
        // The header is added before setAdapter, which older Android versions require.
        userObjectAdapter = new UserActivityAdapter(getActivity());
        mListView.setAdapter(userObjectAdapter);
        name.setOnEditorActionListener(this);
        // Must follow the findViewById calls, because it writes into name and uid.
        displayData();
        super.onActivityCreated(savedInstanceState);
    }

    /**
     * Only loads when the list is empty. It shows the loading child and suppresses the error for
     * this one load.
     */
    void loadActivities() {
        if (userActivities.size() <= 0) {
            doNot_showError = true;
            switcher.setDisplayedChild(1);
            getLoaderManager().restartLoader(0, null, this);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Only the list is kept here. The header views are wired in onActivityCreated.
        View v = inflater.inflate(R.layout.profile, container, false);
        mListView = (ListView) v.findViewById(R.id.catlist);
        return v;
    }

    /**
     * Cursor column 0 is the id and column 1 is the name. The id is saved to preferences only
     * while the stored value is below 1, so the first saved id wins. For example, with a stored 0
     * and row id 42, 42 is saved; a later row id of 7 leaves 42 in place.
     */
    void displayData() {
        checkDB();
        Cursor user_id = DBLoader.db.getUserInfo();
        if (user_id != null && user_id.getCount() > 0) {
            name.setText(user_id.getString(1));
            uid.setText(user_id.getInt(0) + "");
            if (PreferenceManager.getDefaultSharedPreferences(getActivity()).
                    getInt(USER_ID_PREF, 0) < 1)
                PreferenceManager.getDefaultSharedPreferences(getActivity()).edit()
                        .putInt(USER_ID_PREF, user_id.getInt(0)).commit();
        }
        // Closed whether or not it had rows.
        if (user_id != null)
            user_id.close();
        // USER_ID always comes from preferences and not from the cursor, so it is 0 when nothing
        // was ever saved.
        USER_ID = PreferenceManager.getDefaultSharedPreferences(getActivity())
                .getInt(USER_ID_PREF, 0);
    }

    @Override
    public void onClick(View view) {
        // Refresh does not set doNot_showError, so a failure here always shows the error.
        switch (view.getId()) {
            case R.id.refresh:
                // restartLoader drops the old loader 0 and calls onCreateLoader again. Child 1
                // stays visible until onLoadFinished switches back to child 0.
                userActivities.clear();
                switcher.setDisplayedChild(1);
                getLoaderManager().restartLoader(0, null, this);
                break;
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        InputMethodManager imm;
        // Checked enters edit mode. Unchecked leaves it and saves the name.
        switch (buttonView.getId()) {
            case R.id.Up_name:
                if (isChecked) {
                    // The list normally blocks focus to its children, so focus has to be allowed
                    // before the header's EditText can take it.
                    mListView.setDescendantFocusability(ViewGroup.FOCUS_BEFORE_DESCENDANTS);
                    name.setEnabled(true);
                    name.setSelection(name.getText().length());
                    name.requestFocus();
                    imm = (InputMethodManager) getActivity()
                            .getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.showSoftInput(name, InputMethodManager.SHOW_IMPLICIT);
                } else {
                    // Focus is pulled back to the list before the field is disabled.
                    mListView.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
                    mListView.requestFocus();
                    imm = (InputMethodManager) getActivity()
                            .getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(name.getWindowToken(), InputMethodManager
                            .HIDE_IMPLICIT_ONLY);
                    name.setEnabled(false);
                    // Pairs with showPrevious in UpdateName.onLoadFinished, which restores the
                    // original child once the save finishes.
                    name_switcher.showNext();
                    // Uses id 2 so loader 0's activity list is not replaced. Restarting posts
                    // again on each toggle.
                    getLoaderManager().restartLoader(2, null, new UpdateName());
                }
                break;
        }
    }

    /**
     * Runs on the loader's background thread. Single quotes are doubled, so O'Neil is sent as
     * O''Neil. It returns true only when the response's "success" equals 1. A null response raises
     * NullPointerException and gives false, and a JSONException is printed and also gives false.
     */
    boolean update_Name(String name) {
        JSONParser jParser = new JSONParser();
        String url_update_name = "https://server.example/classroom/update_user_name.php";
        int success;
        Bundle params = new Bundle();
        params.putString("uid", USER_ID + "");
        params.putString("name", name.replaceAll("'", "''"));
        try {
            JSONObject response = jParser.makeHttpRequest(url_update_name, "POST", params,
                    getActivity().getApplicationContext());
            success = response.getInt("success");
            return success == 1;
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (NullPointerException e) {
            return false;
        }
        return false;
    }

    /**
     * The id and args are ignored. This only serves loader 0, since loader 2 has its own
     * callbacks.
     */
    @Override
    public Loader<List<User_Activity_Obj>> onCreateLoader(int id, Bundle args) {
        return new ProfileLoader(getActivity());
    }

    @Override
    public void onLoadFinished(Loader<List<User_Activity_Obj>> loader,
                               List<User_Activity_Obj> data) {
        // Replaces the contents rather than the list object, because the adapter reads this same
        // field.
        userActivities.clear();
        userActivities.addAll(data);
        userObjectAdapter.notifyDataSetChanged();
        switcher.setDisplayedChild(0);
        // On failure the flag is cleared, and the error is shown unless it was suppressed; the
        // suppression is then reset. On success the activity's error message is hidden.
        if (isError) {
            isError = false;
            if (!doNot_showError) {
                show_Error();
            }
            doNot_showError = false;
        } else {
            ((CategoryExplorer) getActivity()).error_msg.setVisibility(View.GONE);
        }
    }

    @Override
    public void onLoaderReset(Loader<List<User_Activity_Obj>> loader) {

    }

    void show_Error() {
        ((CategoryExplorer) getActivity()).show_Error();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putString("BUGFIX", "BUGFIX");
        super.onSaveInstanceState(outState);
    }

    /**
     * A separate callbacks object, so that loader 2 can return a Boolean while loader 0 returns
     * the list.
     */
    class UpdateName implements LoaderManager.LoaderCallbacks<Boolean> {

        @Override
        public Loader<Boolean> onCreateLoader(int id, Bundle args) {
            // AsyncTaskLoader does nothing in onStartLoading by default, so the task only runs
            // because of the forceLoad below.
            android.support.v4.content.AsyncTaskLoader<Boolean> atl = new android.support.v4.content.
                    AsyncTaskLoader<Boolean>(getActivity()) {
                @Override
                public Boolean loadInBackground() {
                    // Reads the field text from the background thread. The order is server first,
                    // then the encrypted file, then the database, and the local steps run only
                    // after the server succeeds. Encryption failures are printed and do not stop
                    // the database update, whose result becomes the returned value.
                    Boolean isUpdated = update_Name(name.getText().toString());
                    if (isUpdated) {
                        checkDB();
                        try {
                            encrypt(name.getText().toString());
                        } catch (InvalidKeyException e) {
                            e.printStackTrace();
                        } catch (NoSuchAlgorithmException e) {
                            e.printStackTrace();
                        } catch (NoSuchPaddingException e) {
                            e.printStackTrace();
                        } catch (IOException e) {
                            e.printStackTrace();
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        isUpdated = DBLoader.db.update_name(USER_ID, name.getText().toString());
                    }
                    return isUpdated;
                }
            };
            atl.forceLoad();
            return atl;
        }

        @Override
        public void onLoadFinished(Loader<Boolean> loader, Boolean isUpdated) {
            // Either branch ends by switching name_switcher back.
            if (!isUpdated)
                show_Error();
            else {
                Toast.makeText(getActivity(), getResources().getString(R.string.success), Toast
                        .LENGTH_LONG).show();
                ((CategoryExplorer) getActivity()).error_msg.setVisibility(View.GONE);
            }
            name_switcher.showPrevious();
        }

        @Override
        public void onLoaderReset(Loader<Boolean> loader) {

        }
    }

    //ADAPTERS:

    class UserActivityAdapter extends BaseAdapter {
        private LayoutInflater mInflater;

        public UserActivityAdapter(Context context) {
            // Cache the LayoutInflate to avoid asking for a new one each time.
            mInflater = LayoutInflater.from(context);
        }

        /**
         * The number of items in the list is determined by the number of activities
         * in our list.
         *
         * @see ListAdapter#getCount()
         */
        @Override
        public int getCount() {
            // The header is not counted here, because ListView adds header rows itself.
            return userActivities.size();
        }

        /**
         * Since the data comes from a list, just returning the index is
         * sufficient to get at the data. If we were using a more complex data
         * structure, we would return whatever object represents one row in the
         * list.
         *
         * @see ListAdapter#getItem(int)
         */
        @Override
        public Object getItem(int position) {
            // Returns the position as an Integer rather than the row object. getView reads
            // userActivities directly instead.
            return position;
        }

        /**
         * Use the list index as a unique id.
         *
         * @see ListAdapter#getItemId(int)
         */
        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * Make a view to hold each row.
         *
         * @see ListAdapter#getView(int, View, ViewGroup)
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A ViewHolder keeps references to children views to avoid unnecessary calls
            // to findViewById() on each row.
            ViewHolder holder;
            // When convertView is not null, we can reuse it directly, there is no need
            // to re-inflate it. We only inflate a new View when the convertView supplied
            // by ListView is null.
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.profile_list_inflate, parent,
                        false);
                // Creates a ViewHolder and store references to the two children views
                // we want to bind data to.
                holder = new ViewHolder();
                holder.content_body = (TextView) convertView.findViewById(
                        R.id.content_body);
                holder.rb = (RatingBar) convertView.findViewById(R.id
                        .content_rating_bar);
                convertView.setTag(holder);
            } else {
                // Get the ViewHolder back to get fast access to the child views.
                holder = (ViewHolder) convertView.getTag();
            }
            // Bind the data efficiently with the holder.
            holder.content_body.setText(userActivities.get(position).getCategory());
            // Float division gives the average. For example, 14 ratings over 4 raters gives 3.5
            // stars, where integer division would give 3. Zero raters gives NaN or infinity rather
            // than an exception.
            float rat = (float) userActivities.get(position).getRatings() / userActivities.get(position)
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


    /**
     * Static, so it reaches only the fragment's static fields. That is why isError, USER_ID and
     * USER_ID_PREF are static. A new instance is built on each restart, so temp starts empty on
     * each load.
     */
    public static class ProfileLoader extends android.support.v4.content
            .AsyncTaskLoader<List<User_Activity_Obj>> {
        JSONParser jParser = new JSONParser();

        ArrayList<User_Activity_Obj> temp = new ArrayList<>();
        List<User_Activity_Obj> mdata;
        String url_profile = "https://server.example/classroom/get_ratinfo.php";
        Context mContext;

        public ProfileLoader(Context context) {
            super(context);
        }

        @Override
        public List<User_Activity_Obj> loadInBackground() {
            JSONArray products;
            int success;
            Bundle params = new Bundle();
            // Falls back to preferences when displayData has not set USER_ID.
            if (USER_ID < 1)
                USER_ID = PreferenceManager.getDefaultSharedPreferences(getContext())
                        .getInt(USER_ID_PREF, 0);
            params.putString("user_id", USER_ID + "");
            // jsons may be null. The getInt call then throws NullPointerException, which is caught
            // below and sets isError.
            JSONObject jsons = jParser.makeHttpRequest(url_profile, "POST", params,
                    getContext());
            try {
                success = jsons.getInt("success");
                if (success == 1) {
                    products = jsons.getJSONArray("contents");
                    for (int i = 0; i < products.length(); i++) {
                        JSONObject c = products.getJSONObject(i);
                        // A throwaway ProfileFrag is built only to create the inner-class object.
                        // When "success" is not 1, an empty list is returned without flagging an
                        // error.
                        temp.add(new ProfileFrag().new User_Activity_Obj(c.getInt("raters"),
                                c.getInt("ratings"), c.getString("category")));
                    }
                }
            } catch (JSONException | NullPointerException e) {
                // Rows added before the failure stay in temp and are returned.
                isError = true;
            }

            return temp;
        }

        /**
         * A cached result is delivered at once, and a new load runs only when the content changed
         * or nothing is cached.
         */
        @Override
        protected void onStartLoading() {
            if (mdata != null) {
                deliverResult(mdata);
            }
            if (takeContentChanged() || mdata == null) {
                forceLoad();
            }
        }

        /**
         * Called when there is new data to deliver to the client.  The
         * super class will take care of delivering it; the implementation
         * here just adds a little more logic.
         */
        @Override
        public void deliverResult(List<User_Activity_Obj> data) {
            // onReleaseResources is empty, so these release calls have no effect. The result is
            // cached in mdata and passed on only while the loader is started.
            if (isReset()) {

                if (data != null) {
                    onReleaseResources(data);
                }
            }
            List<User_Activity_Obj> oldApps = data;
            mdata = data;

            if (isStarted()) {
                super.deliverResult(data);
            }

            if (oldApps != null) {
                onReleaseResources(oldApps);
            }
        }

        /**
         * Cancels the running load, if there is one, through the standard loader cancellation.
         */
        @Override
        protected void onStopLoading() {
            // Attempt to cancel the current load task if possible.
            cancelLoad();
        }

        /**
         * Called if the task was canceled before it was completed.  Gives us a chance
         * to clean up the data.
         */
        @Override
        public void onCanceled(List<User_Activity_Obj> data) {
            super.onCanceled(data);

            // At this point we can release the resources associated with 'data'
            // if needed.
            onReleaseResources(data);
        }

        /**
         * Called when the loader is being reset.  This is where we should release
         * any resources we previously loaded.
         */
        @Override
        protected void onReset() {
            // Stops the load, then drops the cache so the next start loads again.
            super.onReset();

            // Ensure the loader is stopped
            onStopLoading();

            // At this point we can release the resources associated with 'mdata'
            // if needed.
            if (mdata != null) {
                onReleaseResources(mdata);
                mdata = null;
            }
        }

        /**
         * Helper function to take care of releasing resources associated
         * with an actively loaded data set.
         */
        protected void onReleaseResources(List<User_Activity_Obj> apps) {

        }

        /**
         * Same logic as the fragment's checkDB, but it uses the loader's context, since this
         * static class has no fragment.
         */
        void checkDB() {
            if (DBLoader.db == null) {
                new DBLoader(getContext().getApplicationContext());
            } else {
                try {
                    DBLoader.db.open();
                } catch (Exception e) {
                    // DO NOTHING
                }
            }
        }
    }

    /**
     * One row of the list: the category name, the sum of its ratings and the number of raters. It
     * is an inner class, so building one needs a ProfileFrag instance. The constructor takes
     * raters before ratings.
     */
    public class User_Activity_Obj {
        String Category;
        int ratings, raters;

        public User_Activity_Obj(int raters, int ratings, String Category) {
            this.raters = raters;
            this.ratings = ratings;
            this.Category = Category;
        }

        public int getRatings() {
            return ratings;
        }

        public void setRatings(int ratings) {
            this.ratings = ratings;
        }

        public int getRaters() {
            return raters;
        }

        public void setRaters(int raters) {
            this.raters = raters;
        }

        public String getCategory() {
            return Category;
        }

        public void setCategory(String category) {
            Category = category;
        }

    }

    /**
     * Done on the name field clicks the checkbox. While editing, that unchecks it and runs the
     * save path in onCheckedChanged. Returning false lets the default Done handling continue.
     */
    @Override
    public boolean onEditorAction(TextView textView, int actionId, KeyEvent event) {
        if (actionId == EditorInfo.IME_ACTION_DONE && textView == name) {
            enableEditName.performClick();
        }
        return false;
    }

    /**
     * Returns silently when the folder cannot be created or found. Each call overwrites the
     * "rename" file with the UTF-8 JSON {"rename": value}, encrypted by a default AES cipher from
     * the provider. Exceptions reach the caller, which prints them.
     */
    void encrypt(String rename) throws IOException, NoSuchAlgorithmException,
            NoSuchPaddingException, InvalidKeyException, JSONException {
        File dir = new File(dirname);
        if (dir.mkdirs() || dir.exists()) {
        } else {
            return;
        }
        FileOutputStream fos = new FileOutputStream(dirname + "rename");
        String key = "KEY_PLACEHOLDER_";
        SecretKeySpec sks = new SecretKeySpec(key.getBytes(), "AES");
        Cipher cipher = Cipher.getInstance("AES");
        cipher.init(Cipher.ENCRYPT_MODE, sks);
        CipherOutputStream cos = new CipherOutputStream(fos, cipher);
        JSONObject json = new JSONObject();
        json.put("rename", rename);
        InputStream is = new ByteArrayInputStream(json.toString().getBytes("UTF-8"));
        byte[] buffer = new byte[8];
        int count;
        // Copies in 8-byte chunks. The cipher buffers partial blocks, so the chunk size does not
        // affect the output.
        while ((count = is.read(buffer)) != -1) {
            cos.write(buffer, 0, count);
        }
        cos.flush();
        // Closing the cipher stream writes the final padded block and closes the file stream.
        cos.close();
        is.close();
    }
}
