/*
 * Registers a user name for this device and finishes by telling the host through
 * OnUserVerifyListener. On Done, a key is built from the typed name, Android ID, brand and model,
 * and the CheckId loader reads an AES-encrypted JSON profile from external storage. A matching
 * stored key restores the user id into the local database. A similar earlier name opens a dialog
 * offering to reuse it. Otherwise the RequestPin loader posts the name and key to a server and
 * saves the returned id to the database and the profile file. The loader threads and UI callbacks
 * pass results through shared fields such as userId, key, oldName, reName, found_OldId and old_id.
 */
package com.e24X7.enjoy24x7;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.AsyncTaskLoader;
import android.support.v4.content.Loader;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.ref.WeakReference;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONException;
import org.json.JSONObject;

public class NewUser extends Fragment{

	/**
	 * AES key bytes shared by encrypt, decrypt and decrypt_renamedFile; a file can only be read
	 * back with the same value it was written with.
	 */
	private static final String dataEncryptionKey = "KEY_PLACEHOLDER_";

	/**
	 * Folder holding the "pref" profile and the "rename" file; the path is fixed once, when the
	 * class loads.
	 */
	private static String dirname = Environment.getExternalStorageDirectory() + "/Enjoy24X7/";

	EditText name;
	TextView error;
	MenuItem Ok;

	/**
	 * Set by decrypt from the stored profile; null when no profile was read.
	 */
	private String oldName;
	/**
	 * Filled by decrypt_renamedFile from the "rename" file; keeps its earlier value if that read
	 * fails.
	 */
	private String reName;
	/**
	 * Device-bound code sent as u_code and compared with the stored unique_id; built in
	 * performDone or the match dialog.
	 */
	private String key;

	View mContentView;

	View mLoadingView;

	String deviceId = null;

	TextView your_id_message;

	/**
	 * True when the stored profile points to an earlier account; addUser then sends old_id with
	 * the request.
	 */
	private boolean found_OldId = false;
	
	/**
	 * Stays 0 until the server or the stored profile supplies an id; any value above 0 counts as
	 * verified.
	 */
	int userId = 0;
	
	private final MyHandler mHandler = new MyHandler(this);
	
	private OnUserVerifyListener mVerifyListener = null;
	
	/**
	 * Separate handler used only for the delayed auto-finish runnable, so onPause can cancel it
	 * alone.
	 */
	MyHandler autoFinish = new MyHandler(this); 
	Runnable mRunnable;	
	
	/**
	 * Holds the fragment weakly so queued messages don't keep it alive; message 2 forwards
	 * verification to the listener.
	 */
	private static class MyHandler extends Handler{

		private final WeakReference<NewUser> mActivity;

		public MyHandler(NewUser activity){
			mActivity = new WeakReference<NewUser>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			NewUser activity = mActivity.get();
			if(activity != null){
				switch(msg.what){
				case 2:
					activity.mVerifyListener.onReceiveUserVerification();
					break;
				}
			}
		}
	}

	public interface OnUserVerifyListener{
		public void onReceiveUserVerification();
	}


	public void setOnUserVerifyListener(OnUserVerifyListener listener){
		mVerifyListener = listener;
	}


	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View v = inflater.inflate(R.layout.new_user_fragment, container, false);

		name = (EditText) v.findViewById(R.id.edit_name);

		mLoadingView = v.findViewById(R.id.entery_view);
		mContentView = v.findViewById(R.id.success);
		error = (TextView) v.findViewById(R.id.error);
		your_id_message = (TextView) v.findViewById(R.id.user_id);

		// Part of every key, tying the registration to this device.
		deviceId = Settings.Secure.getString(getActivity().getContentResolver(),
				Settings.Secure.ANDROID_ID);
		return v;
	}


	/**
	 * Makes DBLoader.db ready before drop/insert: builds a DBLoader when db is null, otherwise
	 * reopens it and ignores any failure.
	 */
	void checkDB(){

		if(DBLoader.db == null){
			new DBLoader(getActivity().getApplicationContext());
		}else{
			try{
			DBLoader.db.open();
			}catch(Exception ignore){}
		}
	}


	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		// Retains the fragment so userId, key and the other shared fields survive a configuration
		// change while a loader runs.
		setRetainInstance(true);
		super.onActivityCreated(savedInstanceState);
		setHasOptionsMenu(true);

		name.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId,
					KeyEvent event) {
				if(actionId == EditorInfo.IME_ACTION_DONE){
					performDone();
				}
				// Returning false leaves the editor's default action handling in place.
				return false;
			}
		});
	}


	/**
	 * Loader 31: runs addUser off the UI thread. Its result is always true, so onLoadFinished
	 * decides success from userId alone.
	 */
	class RequestPin implements LoaderManager.LoaderCallbacks<Boolean>{

		@Override
		public Loader<Boolean> onCreateLoader(int id, Bundle args) {
			AsyncTaskLoader<Boolean> loader = new AsyncTaskLoader<Boolean>(getActivity()) {
				@Override
				public Boolean loadInBackground() {
					addUser();
					return true;
				}
			};
			// Starts the background work at once, since no cached result exists.
			loader.forceLoad();
			return loader;
		}

		void checkConnection(Context context) {
			ConnectivityManager cm = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo networkInfo = cm.getActiveNetworkInfo();
			if(networkInfo == null ||!networkInfo.isConnectedOrConnecting()){
				error.setVisibility(View.VISIBLE);
				Toast.makeText(context, R.string.no_network_connection_toast, Toast.LENGTH_LONG).show();
			}
		}

		@Override
		public void onLoadFinished(Loader<Boolean> loader, Boolean isfinished) {

			((LandingActivity)getActivity()).setSupportProgressBarIndeterminateVisibility(false);

			// No id means the request failed; input is re-enabled and an offline warning is shown
			// if there is no network.
			if(userId < 1){
				checkConnection(getActivity());
				Ok.setVisible(true);
				name.setEnabled(true);
				((LandingActivity)getActivity()).help.setVisible(true);
			}else{
				Toast.makeText(getActivity(), getString(R.string.your_id)+userId, Toast.LENGTH_LONG).show();
				Ok.setVisible(true);
				// Appends the id to the label's existing text.
				your_id_message.setText(your_id_message.getText().toString()+userId);
				crossfade();
			}
		}

		@Override
		public void onLoaderReset(Loader<Boolean> loader) {
		}
	};

	/**
	 * Runs on the loader thread. On success == 1 it stores user_id, replaces the UserInfo row and
	 * rewrites the profile file. Every exception is swallowed, leaving userId at 0 so the UI
	 * reports failure.
	 */
	void addUser(){
		JSONParser jParser = new JSONParser();
		final String url_addUser = "https://api.example/classroom/add_new_user.php";

		final Bundle params = new Bundle();

		// Single quotes are doubled, e.g. O'Neil is sent as O''Neil.
		params.putString("name", name.getText().toString().replaceAll("'", "''"));
		params.putString("u_code", key);

		if(found_OldId){
			params.putString("old_id", old_id);	
		}

		try{
			JSONObject json = jParser.makeHttpRequest(url_addUser, "POST", params, getActivity());
			int success = json.getInt("success"); 
			if(success == 1){
				userId = json.getInt("user_id");

				checkDB();

				// Dropping before inserting keeps a single user row.
				DBLoader.db.drop("UserInfo");
				DBLoader.db.insert_UserInfo(json.getInt("user_id"), json.getString("name"), json.getString("u_code"));

				encrypt(json.getInt("user_id"), json.getString("name"), json.getString("u_code"));
			}
		}catch (JSONException e){
			//json exception 
		}catch (Exception e){
			//java exception
		}
	}

	/**
	 * Reads the "rename" file with the same cipher, joins its lines into one JSON text and keeps
	 * its "rename" value in reName; errors are only printed.
	 */
	void decrypt_renamedFile(){

		File output = new File(dirname);
		if(output.exists()){
			StringBuilder sb = new StringBuilder();
			try{
				FileInputStream fis = new FileInputStream(dirname+"rename");
				SecretKeySpec sks = new SecretKeySpec(dataEncryptionKey.getBytes(), "AES");
				Cipher cipher = Cipher.getInstance("AES");
				cipher.init(Cipher.DECRYPT_MODE, sks);
				CipherInputStream cis = new CipherInputStream(fis, cipher);

				BufferedReader br = new BufferedReader(new InputStreamReader(cis));

				String line;

				while((line = br.readLine()) != null){
					sb.append(line);
				}

				cis.close();
				if(br != null){
					br.close();
				}

				JSONObject jObj;
				jObj = new JSONObject(sb.toString());
				if(jObj.has("rename")){
					reName = jObj.getString("rename");
				}

			}catch(FileNotFoundException e){
				e.printStackTrace();
			}catch(NoSuchAlgorithmException e){
				e.printStackTrace();
			}catch(NoSuchPaddingException e){
				e.printStackTrace();
			}catch(InvalidKeyException e){
				e.printStackTrace();
			}catch(IOException e){
				e.printStackTrace();
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	private String old_id;

	/**
	 * Called from CheckId's loader. Three outcomes: an "email" entry becomes old_id; a unique_id
	 * equal to key (ignoring case) restores userId and the database row; a matching name whose
	 * unique_id contains this brand and model becomes old_id. Exceptions propagate to the loader.
	 */
	void decrypt(String u_Name, boolean useRename) throws IOException, NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeyException, JSONException{

		// Reset first so a missing folder leaves no stale match from an earlier check.
		found_OldId = false;
		oldName = null;
		File output = new File(dirname);
		if(output.exists()){
			StringBuilder sb = new StringBuilder();

			FileInputStream fis = new FileInputStream(dirname+"pref");
			SecretKeySpec sks = new SecretKeySpec(dataEncryptionKey.getBytes(), "AES");
			Cipher cipher = Cipher.getInstance("AES");
			cipher.init(Cipher.DECRYPT_MODE, sks);
			CipherInputStream cis = new CipherInputStream(fis, cipher);

			BufferedReader br = new BufferedReader(new InputStreamReader(cis));

			String line;

			while((line = br.readLine()) != null){
				sb.append(line);
			}

			cis.close();
			if(br != null){
				br.close();
			}

			final JSONObject jObj = new JSONObject(sb.toString());

			oldName = jObj.getString("name");
			if(jObj.has("email")){
				found_OldId = true;
				old_id = jObj.getString("email");
			}else if(jObj.has("unique_id")){

				if(jObj.getString("unique_id").equalsIgnoreCase(key)){
					userId = jObj.getInt("user");

					checkDB();

					DBLoader.db.drop("UserInfo");
					// When the check follows a rename match, the database keeps the renamed name
					// instead of the stored one.
					DBLoader.db.insert_UserInfo(userId, useRename ? reName : jObj.getString("name"), jObj.getString("unique_id"));

					found_OldId = false;

				}else if(jObj.getString("name").equalsIgnoreCase(u_Name)){
					// E.g. stored "Ann_abc_X_Y" on a device whose brand is X and model Y contains
					// "X_Y", so the old id is reused even though the Android ID differs.
					if(jObj.getString("unique_id").contains(Build.BRAND+"_"+Build.MODEL)){
						found_OldId = true;
						old_id = jObj.getString("unique_id");
					}else{
						found_OldId = false;
					}
				}
				// The rename file is consulted only when nothing was restored or found, giving
				// CheckId a second name to compare.
				if(userId < 1 && !found_OldId){
					decrypt_renamedFile();
				}
			}
		}
	}

	/**
	 * Writes {user, name, unique_id} to "pref", the shape decrypt's unique_id branch reads back.
	 * mkdirs() || exists() proceeds whether the folder was just created or already there.
	 */
	void encrypt(int user, String name, String unique_id) throws IOException, NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeyException, JSONException{

		File output = new File(dirname);
		if(output.mkdirs() || output.exists()){
			FileOutputStream fos = new FileOutputStream(dirname+"pref");
			SecretKeySpec sks = new SecretKeySpec(dataEncryptionKey.getBytes(), "AES");
			Cipher cipher = Cipher.getInstance("AES");
			cipher.init(Cipher.ENCRYPT_MODE, sks);
			CipherOutputStream cos = new CipherOutputStream(fos, cipher);

			JSONObject json = new JSONObject();
			json.put("user", user);
			json.put("name", name);
			json.put("unique_id", unique_id);

			InputStream stream = new ByteArrayInputStream(json.toString().getBytes("UTF-8"));

			int b;
			// Copies in 8-byte chunks; b is the count actually read, so the last partial chunk is
			// written exactly.
			byte[] d = new byte[8];
			while((b = stream.read(d)) != -1){
				cos.write(d, 0, b);
			}

			cos.flush();
			// Closing the cipher stream writes the final padded block; without it the file could
			// not be decrypted.
			cos.close();
			stream.close();
		}
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.new_user_menu, menu);
		// Ok stays null until the menu is built, yet the loader and dialog callbacks use it.
		Ok = menu.findItem(R.id.new_user_item_action_ok);

		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch(item.getItemId()){
		case R.id.new_user_item_action_ok:
			performDone();
			break; 
		default:

			break;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onPause() {
		super.onPause();
		// Cancels a pending auto-finish so the listener isn't called while paused.
		if(mRunnable != null){
			autoFinish.removeCallbacks(mRunnable);
		}
	}
	
	void performDone(){

		// Already verified: a second Done hands off through message 2.
		if(userId>0){

			mHandler.sendEmptyMessage(2);

		}else if(name.getText().toString() == null || name.getText().toString().replaceAll(" ", "").equals("") ){
			Toast.makeText(getActivity(), getResources().getString(R.string.add_name), Toast.LENGTH_LONG).show();
		}else{
			InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(
					Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(name.getWindowToken(), 0);	
			// Spaces are stripped everywhere, e.g. name "Ann Lee", ID "abc", brand "X", model "Y
			// Z" gives "AnnLee_abc_X_YZ".
			key = (name.getText().toString().replaceAll(" ", "")+"_"+deviceId+"_"+Build.BRAND+"_"+Build.MODEL).replaceAll(" ", "");

			((LandingActivity)getActivity()).setSupportProgressBarIndeterminateVisibility(true);
			((LandingActivity)getActivity()).help.setVisible(false);

			Ok.setVisible(false);

			name.setEnabled(false);

			final Bundle b = new Bundle();
			b.putBoolean("IsRename", false);
			b.putString("uName", name.getText().toString());
			// Loader 30 is CheckId; restartLoader drops any earlier instance so each press runs a
			// fresh check.
			getLoaderManager().restartLoader(30, b, new CheckId());
		}
	}

	/**
	 * Offers the stored name, swapped in for "_" in the message. Accepting reruns CheckId with
	 * that name; "new user" registers through RequestPin; cancelling re-enables input.
	 */
	void showMatchFoundDialog(final boolean isRename){
		new AlertDialog.Builder(getActivity())
		.setMessage(getString(R.string.match_found).replace("_", isRename ? reName : oldName))
		.setPositiveButton(R.string.old_user, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				name.setText(isRename ? reName : oldName);

				// Built from oldName even for a rename, since the stored unique_id came from the
				// original name.
				key = (oldName.replaceAll(" ", "")+"_"+deviceId+"_"+Build.BRAND+"_"+Build.MODEL).replaceAll(" ", "");
				((LandingActivity)getActivity()).setSupportProgressBarIndeterminateVisibility(true);

				final Bundle b = new Bundle();
				b.putBoolean("IsRename", isRename);
				b.putString("uName", oldName);
				getLoaderManager().restartLoader(30, b, new CheckId());
			}
		}).setNeutralButton(R.string.new_user, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				((LandingActivity)getActivity()).setSupportProgressBarIndeterminateVisibility(true);
				getLoaderManager().restartLoader(31, null, new RequestPin());

			}
		}).setOnCancelListener(new DialogInterface.OnCancelListener() {

			@Override
			public void onCancel(DialogInterface dialog) {

				((LandingActivity)getActivity()).setSupportProgressBarIndeterminateVisibility(false);
				Ok.setVisible(true);

				name.setEnabled(true);

				((LandingActivity)getActivity()).help.setVisible(true);
			}
		}).create().show();
	}

	/**
	 * Loader 30: runs decrypt with the given name and rename flag, then chooses the next step.
	 */
	class CheckId implements LoaderManager.LoaderCallbacks<Boolean>{

		@Override
		public Loader<Boolean> onCreateLoader(int id, Bundle args) {

			final boolean isRename = args.getBoolean("IsRename");
			final String uName = args.getString("uName");

			AsyncTaskLoader<Boolean> loader = new AsyncTaskLoader<Boolean>(getActivity()) {
				@Override
				public Boolean loadInBackground() {

					try{

						decrypt(uName, isRename);

					}catch (InvalidKeyException e){
						e.printStackTrace();
					}catch (NoSuchAlgorithmException e){
						e.printStackTrace();
					}catch (NoSuchPaddingException e){
						e.printStackTrace();
					}catch (IOException e){
						e.printStackTrace();
					}catch (JSONException e){
						e.printStackTrace();
					}
					return true;
				}
			};
			loader.forceLoad();
			return loader;
		}

		@Override
		public void onLoadFinished(Loader<Boolean> loader, Boolean isfinished) {

			((LandingActivity)getActivity()).setSupportProgressBarIndeterminateVisibility(false);

			// decrypt matched the stored key, so no server call is needed.
			if(userId > 0){

				Ok.setVisible(true);

				your_id_message.setText(your_id_message.getText().toString()+userId);

				crossfade();

			}else{

				// Only a differing stored name is compared. E.g. stored "Ann", typed "Anna": the
				// prefix test opens the dialog for "Ann". Typing exactly the renamed name reruns
				// the check silently. Prefix and suffix tests are case-sensitive, unlike the
				// equality tests.
				if(!found_OldId && oldName != null &&  !oldName.equalsIgnoreCase(name.getText().toString())){

					if(reName != null && reName.equalsIgnoreCase(name.getText().toString())){

						key = (oldName.replaceAll(" ", "")+"_"+deviceId+"_"+Build.BRAND+"_"+Build.MODEL).replaceAll(" ", "");

						((LandingActivity)getActivity()).setSupportProgressBarIndeterminateVisibility(true);

						final Bundle b = new Bundle();
						b.putBoolean("IsRename", true);
						b.putString("uName", oldName);
						getLoaderManager().restartLoader(30, b, new CheckId());

					}else if(oldName != null && (oldName.startsWith(name.getText().toString()) || name.getText().toString().startsWith(oldName))){

						showMatchFoundDialog(false);

					}else if(oldName != null && (oldName.endsWith(name.getText().toString()) || name.getText().toString().endsWith(oldName))){

						showMatchFoundDialog(false);

					}else if(reName != null && (reName.startsWith(name.getText().toString()) || name.getText().toString().startsWith(reName))){

						showMatchFoundDialog(true);

					}else if(reName != null && (reName.endsWith(name.getText().toString()) || name.getText().toString().endsWith(reName))){

						showMatchFoundDialog(true);

					}else{

						((LandingActivity)getActivity()).setSupportProgressBarIndeterminateVisibility(true);

						getLoaderManager().restartLoader(31, null, new RequestPin());

					}
				}else{
					((LandingActivity)getActivity()).setSupportProgressBarIndeterminateVisibility(true);

					// Reached when an old id was found, no profile name exists, or the typed name
					// equals it; registration goes ahead, sending old_id when found.
					getLoaderManager().restartLoader(31, null, new RequestPin());
				}
			}
		}
		@Override
		public void onLoaderReset(Loader<Boolean> loader) {
		}
	}

	/**
	 * Fades the loading view out and the success view in, then calls the listener after 3500 ms;
	 * mRunnable is kept so onPause can cancel it.
	 */
	private void crossfade() {

		// Load the animations
		Animation slideshowAnim = AnimationUtils.loadAnimation(getActivity(), R.anim.fade_out);
		Animation slideshowAnim2 = AnimationUtils.loadAnimation(getActivity(), R.anim.fade_in);
		
		// Make the content view visible so it can fade in.
		mContentView.setVisibility(View.VISIBLE);

		// Fade the content view in, and hide the loading view.
		mLoadingView.startAnimation(slideshowAnim);
		mContentView.startAnimation(slideshowAnim2);
		mLoadingView.setVisibility(View.INVISIBLE);

		mRunnable = new Runnable(){

			@Override
			public void run() {
				mVerifyListener.onReceiveUserVerification();
			}
		};
		autoFinish.postDelayed(mRunnable, 3500);
	}
}
