/*
 * Runs CategoryExplorer and ContentBodyActivity against the local backend. Each test registers a
 * user, posts rows through the backend and then opens the category through explore, so posts made
 * before explore are in the first load. Helpers build row views from adapters, walk view trees by
 * class-name suffix to reach popups and the contextual bar, and synthesize taps on rating stars.
 * Several tests stop the server partway to check that stored rows still show and that failures
 * surface as the error footer or a toast.
 */
package com.e24X7.enjoy24x7;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.ShareActionProvider;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.WindowManagerImpl;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.google.android.gms.ads.AdView;

import java.lang.reflect.Method;
import java.time.Duration;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;

/** J9-J17: the category screen CategoryExplorer and the content screen, opened as Categories does. */
public class CategoryExplorerTest extends AppTest {
	/**
	 * Set by each test from register and used as the author id of its posts.
	 */
	int user;

	/** J8 and J23 on a screen: the help menu opens HelpDialog; after 1 s the ad is in ad_container. */
	static void checkHelpAndAd(ActionBarActivity a) {
		shadowOf(a).clickMenuItem(R.id.action_help);
		// Advances the main looper's clock by one second, so tasks posted with a delay up to then
		// also run; a plain idle() runs only tasks already due.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
		// Looks the dialog up by the tag "help", so each screen must show HelpDialog under that
		// tag.
		assertTrue(((HelpDialog) a.getSupportFragmentManager().findFragmentByTag("help")).getDialog().isShowing());
		// Only child 0 is checked, so the AdView must be the first child of ad_container.
		assertTrue(((ViewGroup) a.findViewById(R.id.ad_container)).getChildAt(0) instanceof AdView);
	}

	int count(CategoryExplorer a) {
		// Counts the adapter's rows, including rows not laid out on screen.
		return a.mContentListFragment.getListAdapter().getCount();
	}

	View row(CategoryExplorer a, int i) {
		ListView lv = a.mContentListFragment.getListView();
		return lv.getAdapter().getView(i, null, lv);
	}

	static boolean darkText(TextView t) {
		int c = t.getCurrentTextColor();
		// Dark means the three channels sum below 384. Black (0) passes, while mid grey 128, 128,
		// 128 sums to exactly 384 and fails.
		return Color.red(c) + Color.green(c) + Color.blue(c) < 3 * 128;
	}

	@Test
	public void listShowsRowsStoresThemAndReadsBackOffline() throws Exception {
		user = register("Asha");
		post(user, "Jokes", "Funny", "English", "First joke");
		post(user, "Jokes", "Kids", "English", "Second joke");
		// Content 1 is the first post. With newest first it sits at row 1, whose bar is then
		// expected to show 4.
		call("add_ratings.php", "category", "Jokes", "user_id", "" + user, "content_id", "1", "new_rating", "4");
		CategoryExplorer a = explore("Jokes");
		assertEquals(2, count(a));
		View r = row(a, 0);
		assertEquals("Second joke", text(r, R.id.content_body));
		assertEquals("Kids", text(r, R.id.content_tag));
		// Compared character for character with the app's wording for a row posted a moment ago.
		assertEquals("Few momemt ago", text(r, R.id.content_time));
		assertEquals(4f, ((RatingBar) row(a, 1).findViewById(R.id.content_rating_bar)).getRating(), 0);
		assertEquals(View.GONE, a.error_msg.getVisibility());
		checkHelpAndAd(a);

		// With the server stopped, the second explore must show the two rows kept from the first
		// load. It must also show error_msg, whose child 1 is the close button.
		server.stop(0);
		CategoryExplorer offline = explore("Jokes");
		assertEquals(2, count(offline));
		assertEquals("Second joke", text(row(offline, 0), R.id.content_body));
		assertEquals(View.VISIBLE, offline.error_msg.getVisibility());
		((ViewGroup) offline.error_msg).getChildAt(1).performClick(); // the footer's X
		assertEquals(View.GONE, offline.error_msg.getVisibility());
	}

	@Test
	public void loadMoreAppendsTheNextRowsThenToastsNoMore() throws Exception {
		user = register("Asha");
		for (int i = 1; i <= 12; i++)
			post(user, "Jokes", "Funny", "English", "Joke " + i);
		CategoryExplorer a = explore("Jokes");
		// Twelve posts, but the first page holds 10 rows.
		assertEquals(10, count(a));
		// Selecting the last loaded row brings the list's end into view. The wait then expects the
		// remaining two rows to be appended.
		a.mContentListFragment.getListView().setSelection(9); // scrolled to the end
		waitFor(() -> count(a) == 12);
		// Newest first, so the oldest post, Joke 1, lands at index 11.
		assertEquals("Joke 1", text(row(a, 11), R.id.content_body));
		// With all 12 loaded, the menu's load-more finds nothing further: it toasts no_more and
		// the count stays at 12.
		shadowOf(a).clickMenuItem(R.id.lo);
		waitFor(() -> app.getString(R.string.no_more).equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(12, count(a));
	}

	@Test
	public void loadMoreOnAnEmptyListLoadsTheFirstPage() throws Exception {
		user = register("Asha");
		CategoryExplorer a = explore("Jokes");
		assertEquals(0, count(a));
		// Posted after the screen opened with no rows, so only the load-more below can bring it
		// in.
		post(user, "Jokes", "Funny", "English", "First joke");
		shadowOf(a).clickMenuItem(R.id.lo);
		waitFor(() -> count(a) == 1);
	}

	@Test
	public void refreshLoadsTheListAgain() throws Exception {
		user = register("Asha");
		post(user, "Jokes", "Funny", "English", "Old joke");
		CategoryExplorer a = explore("Jokes");
		// Posted after the first load. Only the refresh brings it, and newest first puts it at row
		// 0.
		post(user, "Jokes", "Funny", "English", "New joke");
		shadowOf(a).clickMenuItem(R.id.refresh);
		waitFor(() -> count(a) == 2);
		assertEquals("New joke", text(row(a, 0), R.id.content_body));
	}

	/** Picks the item of the given title from the popup list the activity shows. */
	static void pickFromPopup(Activity a, String title) {
		shadowOf(Looper.getMainLooper()).idle();
		// Each popup is its own window in the window manager, and the newest window is taken to be
		// the popup.
		WindowManagerImpl wm = (WindowManagerImpl) a.getSystemService(Context.WINDOW_SERVICE);
		List<View> windows = ((ShadowWindowManagerImpl) Shadow.extract(wm)).getViews();
		ListView list = (ListView) find(windows.get(windows.size() - 1), "ListView", null);
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			if (((MenuItem) list.getAdapter().getItem(i)).getTitle().equals(title))
				list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The first shown view whose class name ends so and, if text is given, that shows it. */
	static View find(View v, String name, String text) {
		// Matches on the end of the class name, so any class whose name ends in the given text
		// counts. When text is given, the match is cast to TextView, so name must then pick
		// TextView kinds.
		if (v.getClass().getName().endsWith(name) && v.isShown()
				&& (text == null || text.equals(((TextView) v).getText().toString())))
			return v;
		// Depth-first in child-index order; the first hit is returned.
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				View t = find(((ViewGroup) v).getChildAt(i), name, text);
				if (t != null)
					return t;
			}
		return null;
	}

	/** Taps the bar's title and picks a sub-category from the popup of sub-categories. */
	static void pickSubCategory(CategoryExplorer a, String name) {
		// Tapping RelativeLayout1, the bar's title area, opens the popup of sub-categories.
		a.findViewById(R.id.RelativeLayout1).performClick();
		pickFromPopup(a, name);
	}

	@Test
	public void subCategoryPopupFiltersTheList() throws Exception {
		user = register("Asha");
		post(user, "Jokes", "Funny", "English", "Funny joke");
		post(user, "Jokes", "Kids", "English", "Kids joke");
		// Fetched before explore so the screen opens with the category data already loaded.
		new Categories.CategoriesLoader(app).fetchCategories();
		CategoryExplorer a = explore("Jokes");
		assertEquals(2, count(a));
		pickSubCategory(a, "Kids");
		waitFor(() -> count(a) == 1);
		assertEquals("Kids joke", text(row(a, 0), R.id.content_body));
		assertEquals("Kids", a.BarSubtitle.getText().toString());

		// Jokes has no Office_Life post. The app toasts no_category and keeps Kids in the
		// subtitle, in the TAG_Jokes preference and in the list.
		pickSubCategory(a, "Office_Life");
		waitFor(() -> app.getString(R.string.no_category).equals(ShadowToast.getTextOfLatestToast()));
		assertEquals("Kids", a.BarSubtitle.getText().toString());
		assertEquals("Kids", prefs().getString("TAG_Jokes", null));
		assertEquals(1, count(a));
	}

	@Test
	public void languagePickerReloadsTheListInThePickedLanguage() throws Exception {
		user = register("Asha");
		post(user, "Jokes", "Funny", "English", "English joke");
		post(user, "Jokes", "Funny", "Hindi", "Hindi joke");
		post(user, "Jokes", "Funny", "Hindi", "Hindi joke 2");
		new Categories.CategoriesLoader(app).fetchCategories();
		// French is set before the screen opens, so the first load asks for a language that has no
		// posts here.
		prefs().edit().putString("LANGUAGE", "French").commit();
		CategoryExplorer a = explore("Jokes");
		// No French here: the server answers in Hindi, and the app says so.
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(d.isShowing());
		// The expected text is no_country with its "_" replaced by the asked-for language.
		assertEquals(app.getString(R.string.no_country).replace("_", "French"), shadowOf(d).getMessage().toString());
		// The app saves the language the server answered with. That language is Hindi, which holds
		// the two rows counted next.
		assertEquals("Hindi", prefs().getString("LANGUAGE", null));
		assertEquals(2, count(a));

		assertNotNull(shadowOf(a).getOptionsMenu().findItem(R.id.map));
		shadowOf(a).clickMenuItem(R.id.map);
		shadowOf(Looper.getMainLooper()).idle();
		// The picker lists English at position 0 and Hindi at 1.
		ListView langs = (ListView) a.picker.getView().findViewById(R.id.country_picker_listview);
		assertEquals("English", text(langs.getAdapter().getView(0, null, langs), R.id.row_title));
		assertEquals("Hindi", text(langs.getAdapter().getView(1, null, langs), R.id.row_title));
		// Picking position 0 reloads the list with the one English post and saves English as
		// LANGUAGE.
		langs.performItemClick(null, 0, 0);
		waitFor(() -> count(a) == 1);
		assertEquals("English joke", text(row(a, 0), R.id.content_body));
		assertEquals("English", prefs().getString("LANGUAGE", null));
	}

	void tapRow(CategoryExplorer a, int i) {
		ListView lv = a.mContentListFragment.getListView();
		// Clicks a freshly built view of row i, passing the position as the id too.
		lv.performItemClick(row(a, i), i, i);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The current page of the body pager. */
	static Fragment page(ContentBodyFragment body) {
		// Asks the pager's adapter for the item at the current position, taken here as the page on
		// screen.
		return (Fragment) body.mAdapter.instantiateItem(body.mPager, body.mPager.getCurrentItem());
	}

	static String shownBody(ContentBodyFragment body) {
		return text(page(body).getView(), R.id.content_body);
	}

	ContentBodyActivity read(CategoryExplorer a, int i) {
		tapRow(a, i);
		Intent intent = shadowOf(a).getNextStartedActivity();
		// On a normal screen a tap starts ContentBodyActivity. That intent is then used to build
		// the activity.
		assertEquals(ContentBodyActivity.class.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(ContentBodyActivity.class, intent).setup().get();
	}

	@Test
	public void tappingARowReadsItPageByPage() throws Exception {
		user = register("Asha");
		post(user, "Jokes", "Funny", "English", "Joke A");
		post(user, "Jokes", "Kids", "English", "Joke B");
		post(user, "Jokes", "Funny", "English", "Joke C");
		ContentBodyActivity b = read(explore("Jokes"), 1);
		// Row 1 of three, newest first, is Joke B. Its position shows as "2 of 3" and its tag as
		// the subtitle, each with two leading spaces.
		assertEquals("  2 of 3", b.getSupportActionBar().getTitle());
		assertEquals("  Kids", b.getSupportActionBar().getSubtitle());
		assertEquals("Joke B", shownBody(b.contentBodyFragment));
		shadowOf(b).clickMenuItem(R.id.menu_item_action_next);
		// Next moves to position 3, the oldest post, Joke A.
		assertEquals("  3 of 3", b.getSupportActionBar().getTitle());
		assertEquals("Joke A", shownBody(b.contentBodyFragment));
		shadowOf(b).clickMenuItem(R.id.menu_item_action_pre);
		// Two steps back from 3 land on 1, which is Joke C with tag Funny.
		shadowOf(b).clickMenuItem(R.id.menu_item_action_pre);
		assertEquals("  1 of 3", b.getSupportActionBar().getTitle());
		assertEquals("  Funny", b.getSupportActionBar().getSubtitle());
		assertNull(shadowOf(b).getOptionsMenu().findItem(R.id.map)); // Language works on the list only
		checkHelpAndAd(b);
	}

	@Test
	@Config(qualifiers = "large")
	public void largeScreenShowsTheBodyBesideTheList() throws Exception {
		user = register("Asha");
		for (int i = 1; i <= 12; i++)
			post(user, "Jokes", "Funny", "English", "Joke " + i);
		CategoryExplorer a = explore("Jokes");
		// The large qualifier gives dual pane: the body sits beside the list and shows row 0, Joke
		// 12, before any tap.
		assertTrue(a.mIsDualPane);
		assertNotNull(shadowOf(a).getOptionsMenu().findItem(R.id.map));
		assertEquals("Joke 12", shownBody(a.mContentBodyFragment));
		tapRow(a, 1);
		// In dual pane a tap changes the body in place and starts no activity.
		assertNull(shadowOf(a).getNextStartedActivity());
		assertEquals("Joke 11", shownBody(a.mContentBodyFragment));
		// Rows loaded later reach the body pager too (it pages the same list).
		shadowOf(a).clickMenuItem(R.id.lo);
		waitFor(() -> count(a) == 12);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000)); // the ad comes: a new layout
		// Index 11 exists only after the later load and holds Joke 1, so the pager reads the same
		// growing list.
		tapRow(a, 11);
		assertEquals("Joke 1", shownBody(a.mContentBodyFragment));
	}

	/** A finger's tap on the middle of the given star of a five-star bar. */
	static void tapStar(RatingBar bar, int star) {
		// x is the centre of the chosen star: left padding plus (star − 0.5)/5 of the inner width.
		// For example, star 4 with left padding 10 and an inner width of 500 gives 10 + 3.5/5 ×
		// 500 = 360.
		float x = bar.getPaddingLeft() + (star - 0.5f) / 5 * (bar.getWidth() - bar.getPaddingLeft() - bar.getPaddingRight());
		float y = bar.getHeight() / 2f;
		// A down and an up at the same point, 10 ms apart, make a tap.
		bar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
		bar.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, x, y, 0));
	}

	@Test
	public void ratingAContentUpdatesPageListAndDatabase() throws Exception {
		user = register("Asha");
		post(user, "Jokes", "Funny", "English", "Joke B");
		post(user, "Jokes", "Funny", "English", "Joke A");
		// Content 2 is Joke A, the newest post. One other rater gives it 2, so row 0 opens with a
		// rater count of 1.
		call("add_ratings.php", "category", "Jokes", "user_id", "999", "content_id", "2", "new_rating", "2");
		ContentBodyActivity b = read(explore("Jokes"), 0);
		View p = page(b.contentBodyFragment).getView();
		assertEquals("1", text(p, R.id.total_user_text));
		// Rating 4 gives two raters with sum 2 + 4 = 6 and average 3.00. The sum and count are
		// then checked on the page, in the shared list and in the database.
		tapStar((RatingBar) p.findViewById(R.id.user_rating_bar), 4);
		waitFor(() -> "2".equals(text(p, R.id.total_user_text)));
		assertEquals("3.00", text(p, R.id.total_rating_point));
		assertEquals("4.0", text(p, R.id.user_rating_point));
		ContentObject c = Data_Loader.getInstance().contentList.get(0);
		assertEquals(6f, c.getRatings(), 0);
		assertEquals(2, c.getRaters());
		Cursor db = DBLoader.db.getContent("Jokes");
		// The cursor's current row is read at column 1 for the rating sum and column 4 for the
		// rater count.
		assertEquals(6, db.getLong(1));
		assertEquals(2, db.getInt(4));

		// The next page, B, rated 5; then a failed rating on A puts back A's own 4.
		shadowOf(b).clickMenuItem(R.id.menu_item_action_next);
		View q = page(b.contentBodyFragment).getView();
		tapStar((RatingBar) q.findViewById(R.id.user_rating_bar), 5);
		// Joke B had no raters, so its own rating makes the count 1.
		waitFor(() -> "1".equals(text(q, R.id.total_user_text)));
		shadowOf(b).clickMenuItem(R.id.menu_item_action_pre);
		server.stop(0);
		tapStar((RatingBar) p.findViewById(R.id.user_rating_bar), 1);
		// The wait ends once the footer shows the failure. The bar is then expected back at this
		// user's earlier 4.
		waitFor(() -> b.error_msg.getVisibility() == View.VISIBLE);
		assertEquals(4f, ((RatingBar) p.findViewById(R.id.user_rating_bar)).getRating(), 0);
	}

	/** Long-presses the body and taps an item of the contextual bar it opens (or of its overflow). */
	static void pickFromBody(ActionBarActivity a, ContentBodyFragment body, int title) {
		// A long press on the body opens the contextual action bar. An item shown in the bar is
		// tapped directly; otherwise its overflow button opens a popup and the item is picked
		// there by title.
		page(body).getView().findViewById(R.id.content_body).performLongClick();
		shadowOf(Looper.getMainLooper()).idle();
		View bar = find(a.getWindow().getDecorView(), "ActionBarContextView", null);
		View item = find(bar, "ActionMenuItemView", a.getString(title));
		if (item != null) {
			item.performClick();
			shadowOf(Looper.getMainLooper()).idle();
		} else {
			find(bar, "OverflowMenuButton", null).performClick();
			pickFromPopup(a, a.getString(title));
		}
	}

	@Test
	public void longPressSharesCopiesAndReports() throws Exception {
		user = register("Asha");
		post(user, "Jokes", "Funny", "English", "Joke A");
		ContentBodyActivity b = read(explore("Jokes"), 0);
		page(b.contentBodyFragment).getView().findViewById(R.id.content_body).performLongClick();
		// The long press sets the static mode, which the later asserts read.
		assertNotNull(ContentBodyFragment.mode);
		// The share item's ShareActionProvider hands its intent to appcompat's (package-private) model.
		Method get = Class.forName("android.support.v7.widget.ActivityChooserModel")
				.getMethod("get", Context.class, String.class);
		// ActivityChooserModel is package-private, so its get method is made accessible before it
		// is invoked.
		get.setAccessible(true);
		Object model = get.invoke(null, b, ShareActionProvider.DEFAULT_SHARE_HISTORY_FILE_NAME);
		Intent share = (Intent) get.getDeclaringClass().getMethod("getIntent").invoke(model);
		assertEquals(Intent.ACTION_SEND, share.getAction());
		assertEquals("text/plain", share.getType());
		assertEquals("Joke A", share.getStringExtra(Intent.EXTRA_TEXT));
		// Ends this action mode so that pickFromBody starts a fresh one.
		ContentBodyFragment.mode.finish();

		pickFromBody(b, b.contentBodyFragment, R.string.menu_copy);
		ClipboardManager clip = (ClipboardManager) b.getSystemService(Context.CLIPBOARD_SERVICE);
		assertEquals("Joke A", clip.getPrimaryClip().getItemAt(0).getText().toString());
		// Copying also ends the action mode, so mode is back to null.
		assertNull(ContentBodyFragment.mode);

		pickFromBody(b, b.contentBodyFragment, R.string.report);
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		// The first confirm with no reason toasts report_reson and leaves the dialog open. The
		// second, with a reason, sends the report, toasts sending_ok and closes the dialog.
		d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		assertEquals(app.getString(R.string.report_reson), ShadowToast.getTextOfLatestToast());
		((EditText) d.findViewById(R.id.report_edit)).setText("Rude");
		d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitFor(() -> app.getString(R.string.sending_ok).equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(d.isShowing());
	}

	@Test
	public void uploadedByOpensTheUploadersProfile() throws Exception {
		user = register("Asha");
		post(user, "Jokes", "Funny", "English", "Joke A");
		post(user, "Wishes", "New_Year", "English", "Wish A");
		// Content ids follow posting order, so content 1 is Joke A and content 2 is Wish A. Jokes
		// gets ratings 4 and 2, and Wishes gets 5.
		call("add_ratings.php", "category", "Jokes", "user_id", "998", "content_id", "1", "new_rating", "4");
		call("add_ratings.php", "category", "Jokes", "user_id", "999", "content_id", "1", "new_rating", "2");
		call("add_ratings.php", "category", "Wishes", "user_id", "999", "content_id", "2", "new_rating", "5");
		ContentBodyActivity b = read(explore("Jokes"), 0);
		Fragment page = page(b.contentBodyFragment);
		page.getView().findViewById(R.id.user_uploader).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// The profile is found as the fragment tagged "Uploader" in the page's fragment manager.
		UploaderProfile profile = (UploaderProfile) page.getFragmentManager().findFragmentByTag("Uploader");
		assertTrue(profile.getDialog().isShowing());
		// The wait ends once the profile lists both categories the uploader posted in.
		waitFor(() -> profile.mListView.getAdapter().getCount() == 2);
		assertEquals("Asha", profile.name.getText().toString());
		assertEquals("" + user, profile._id.getText().toString());
		// The dialog's theme is dark, its panel white: the texts must be dark to be read.
		assertTrue(darkText(profile.name) && darkText(profile._id));
		ListView cats = profile.mListView;
		View jokes = cats.getAdapter().getView(0, null, cats), wishes = cats.getAdapter().getView(1, null, cats);
		assertEquals("Jokes", text(jokes, R.id.content_body));
		// Per-category averages: Jokes (4 + 2) / 2 = 3 and Wishes 5.
		assertEquals(3f, ((RatingBar) jokes.findViewById(R.id.content_rating_bar)).getRating(), 0);
		assertEquals("Wishes", text(wishes, R.id.content_body));
		assertEquals(5f, ((RatingBar) wishes.findViewById(R.id.content_rating_bar)).getRating(), 0);
	}
}
