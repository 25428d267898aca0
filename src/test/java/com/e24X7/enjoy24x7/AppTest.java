package com.e24X7.enjoy24x7;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Bundle;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import backend.Backend;

/** Starts the backend replacement for each test and points the app at it. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
	HttpServer server;
	Context app;

	@Before
	public void startBackend() throws Exception {
		server = Backend.start(0);
		app = RuntimeEnvironment.getApplication();
		prefs().edit().putString("SERVER", "http://127.0.0.1:" + server.getAddress().getPort()).commit();
		// Robolectric keeps static fields between tests; each test starts fresh.
		DBLoader.db = null;
		Data_Loader.getInstance().contentList.clear();
		ContentListFragment.startLoader = true;
		ContentBodyFragment.mode = null;
		CommonAdFooter.mAdView = null;
		deleteAll(new File(newUserDir()));
	}

	@After
	public void stopBackend() {
		server.stop(0);
	}

	android.content.SharedPreferences prefs() {
		return PreferenceManager.getDefaultSharedPreferences(app);
	}

	static String newUserDir() throws Exception {
		Field f = NewUser.class.getDeclaredField("dirname");
		f.setAccessible(true);
		return (String) f.get(null);
	}

	static void deleteAll(File f) {
		File[] children = f.listFiles();
		if (children != null)
			for (File c : children)
				deleteAll(c);
		f.delete();
	}

	/** Runs the main looper until the condition holds; loaders work on other threads. */
	static void waitFor(BooleanSupplier condition) throws InterruptedException {
		for (int i = 0; i < 500; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean())
				return;
			Thread.sleep(20);
		}
		fail("condition not reached");
	}

	static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	JSONObject call(String path, String... keyValues) {
		Bundle b = new Bundle();
		for (int i = 0; i < keyValues.length; i += 2)
			b.putString(keyValues[i], keyValues[i + 1]);
		return new JSONParser().makeHttpRequest("http://backend/classroom/" + path, "POST", b, app);
	}

	/** Posts a content through the backend, as AddContent does. */
	void post(int author, String cat, String tag, String lang, String body) {
		call("add_content_new.php", "content_body", body, "category", cat, "author", "" + author, "lang", lang, "tag", tag);
	}

	/** Opens a category as Categories.onItemClick does, once its list has loaded. */
	CategoryExplorer explore(String cat) throws Exception {
		prefs().edit().putString("CAT", cat).commit();
		ContentListFragment.startLoader = true;
		Data_Loader.getInstance().contentList.clear();
		CategoryExplorer a = Robolectric.buildActivity(CategoryExplorer.class).setup().get();
		waitFor(() -> a.mContentListFragment.getListView().isShown());
		return a;
	}

	/** A registered user, as NewUser leaves one: on the server, in UserInfo and in USER_ID. */
	int register(String name) throws Exception {
		JSONObject user = call("add_new_user.php", "name", name, "u_code", name + "_code");
		int id = user.getInt("user_id");
		new DBLoader(app);
		DBLoader.db.insert_UserInfo(id, name, name + "_code");
		prefs().edit().putInt("USER_ID", id).putBoolean("isAgree", true).commit();
		return id;
	}
}
