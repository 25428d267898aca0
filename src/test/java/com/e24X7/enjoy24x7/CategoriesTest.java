/*
 * Runs LandingActivity's category list against the local backend. One test checks counts,
 * sub-category text and icons, then what a refresh shows after new posts and after the server
 * stops. Another checks the error toast when the server is down before any load. A third checks
 * that the request dialog reopens on empty input and otherwise starts a mail chooser.
 */
package com.e24X7.enjoy24x7;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** J5 categories, J6 refresh and J7 request a category, on the category list. */
public class CategoriesTest extends AppTest {

	LandingActivity a;
	Categories cats;

	void launch() {
		a = Robolectric.buildActivity(LandingActivity.class).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		// Found by container id, so the test relies on LandingActivity placing Categories in
		// fragment_container once the looper has run.
		cats = (Categories) a.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
	}

	String row(int position, int id) {
		ListView list = cats.getListView();
		// Builds a fresh row view from the adapter instead of reading a laid-out child, so rows
		// off screen can be read as well.
		return text(list.getAdapter().getView(position, null, list), id);
	}

	void refresh() throws Exception {
		// Clearing first lets the wait below tell a new load from the old list. A toast also ends
		// the wait, which covers a refresh that fails.
		cats.categoriesList.clear();
		shadowOf(a).clickMenuItem(R.id.refresh_cat);
		waitFor(() -> cats.categoriesList.size() > 0 || ShadowToast.getLatestToast() != null);
	}

	@Test
	public void listsCategoriesCountsNewOnRefreshAndReadsBackOffline() throws Exception {
		int id = register("Asha");
		post(id, "Jokes", "Funny", "English", "first");
		launch();
		waitFor(() -> cats.categoriesList.size() == 3);
		int jokes = cats.categoriesList.indexOf(cats.categoriesList.stream()
				.filter(c -> c.getCat_name().equals("Jokes")).findFirst().get());
		assertEquals("1 Total", row(jokes, R.id.count));
		assertTrue(row(jokes, R.id.sub_cat).contains("Office_Life"));
		View v = cats.getListView().getAdapter().getView(jokes, null, cats.getListView());
		assertNotNull(((ImageView) v.findViewById(R.id.icon)).getDrawable());

		post(id, "Jokes", "Funny", "English", "second");
		post(id, "Jokes", "Funny", "English", "third");
		refresh();
		// Two posts made after the first load show as 2 new out of 3 total, so "new" is counted
		// against what the earlier load saw.
		assertEquals("2 new\n3 Total", row(jokes, R.id.count));

		server.stop(0);
		refresh();
		// With the server stopped, the refresh still leaves all three categories in place, and the
		// Jokes row at the same position.
		assertEquals(3, cats.categoriesList.size());
		assertEquals("Jokes", row(jokes, R.id.text));
	}

	@Test
	public void nothingStoredAndServerDownToastsError() throws Exception {
		register("Asha");
		server.stop(0);
		launch();
		waitFor(() -> ShadowToast.getLatestToast() != null);
		assertEquals(app.getString(R.string.error), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void requestCategoryMailsOrAsksAgain() throws Exception {
		register("Asha");
		launch();
		shadowOf(a).clickMenuItem(R.id.request_item);
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// An empty name toasts req_cat_empty and shows a new dialog instead of keeping the first
		// one open.
		assertEquals(app.getString(R.string.req_cat_empty), ShadowToast.getTextOfLatestToast());
		AlertDialog again = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(again != d && again.isShowing());
		((EditText) again.findViewById(R.id.edit)).setText("Riddles");
		again.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// A named request starts a chooser whose wrapped intent carries the typed name as
		// EXTRA_TEXT.
		Intent chooser = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("Riddles", mail.getStringExtra(Intent.EXTRA_TEXT));
	}
}
