/*
 * Robolectric tests that open CategoryExplorer, pull out its sliding drawer and drive its four tab
 * pages (posting, profile, toppers, go-to-page) against the test server reached through call().
 * Each test registers a user first, seeds server data where it needs it with post(), user() and
 * rate(), then opens the explorer and the drawer with handle() before acting on one page. The main
 * looper does not run by itself, so idle() follows drawer and tab changes, while waitFor() covers
 * results that depend on a network reply. tab() hands back the live fragment of a page so its
 * fields can be read directly.
 */
package com.e24X7.enjoy24x7;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** J18 drawer, J19 post content, J20 profile, J21 toppers, J22 go to page, from CategoryExplorer. */
public class DrawerTest extends AppTest {

	/** The category list's own fetch: stores ContentCount and the "<cat>_Sub" tables. */
	void storeCategories() {
		// Called before explore() in the tests whose drawer pages rely on those stored tables;
		// goToPageFetchesUnknownCountsForTheSubCategory leaves it out on purpose, so its page
		// counts start unknown.
		new Categories.CategoriesLoader(app).fetchCategories();
	}

	static void idle() {
		// idleFor runs everything posted to the main looper that falls due within one simulated
		// second, not only what is due now, so callbacks posted with a short delay also run before
		// the test checks state.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
	}

	static void handle(CategoryExplorer a) {
		// Each click toggles the drawer: one click opens it, a second closes it, as
		// drawerOpensWithFourTabsAndClosesWithBackOrHandle checks.
		a.findViewById(R.id.handle_bar).performClick();
		idle();
	}

	/** Picks a tab as its indicator does (TabHost.setCurrentTab), then the page shown there. */
	@SuppressWarnings("unchecked")
	static <T extends Fragment> T tab(CategoryExplorer a, int position, Class<T> type) {
		// The idle after this lets the tab change reach the ViewPager and its fragment reach the
		// resumed state before the search below.
		a.mTabHost.setCurrentTab(position);
		idle();
		// Returns the first attached fragment of the requested type that is resumed; if none is,
		// the test fails with an AssertionError naming the type.
		for (Fragment f : a.getSupportFragmentManager().getFragments())
			if (type.isInstance(f) && f.isResumed())
				return (T) f;
		throw new AssertionError(type + " not shown");
	}

	/**
	 * Creates a second user on the server only, not in the app's local database, with u_code set
	 * to the name plus "_code", and returns the id from the JSON reply.
	 */
	int user(String name) throws Exception {
		return call("add_new_user.php", "name", name, "u_code", name + "_code").getInt("user_id");
	}

	/**
	 * Ids and stars go as strings because call() takes name and value strings; the reply is not
	 * checked, so a rating the server refuses goes unnoticed here.
	 */
	void rate(int rater, String cat, int contentId, int stars) {
		call("add_ratings.php", "category", cat, "user_id", "" + rater, "content_id", "" + contentId, "new_rating", "" + stars);
	}

	String toast() {
		// Robolectric records every toast shown, so this gives the most recent one even after it
		// would have disappeared on a device.
		return ShadowToast.getTextOfLatestToast();
	}

	@Test
	public void drawerOpensWithFourTabsAndClosesWithBackOrHandle() throws Exception {
		register("Asha");
		CategoryExplorer a = explore("Jokes");
		TextView text = (TextView) a.findViewById(R.id.handle_text);
		// While the drawer is closed its handle shows handler_text_1; opening it switches the text
		// to handler_text_2.
		assertEquals(a.getString(R.string.handler_text_1), text.getText());
		handle(a);
		// Both the drawer's own opened state and the explorer's mExpanded flag must agree; the
		// back-press check below requires both to be false again.
		assertTrue(a.mDrawer.isOpened() && a.mDrawer.mExpanded);
		assertEquals(a.getString(R.string.handler_text_2), text.getText());
		List<String> titles = new ArrayList<>();
		// Only children with the id R.id.title are tab labels; their order (Post, Profile,
		// Toppers, GOTO) matches the positions 0 to 3 that tab() is given in the other tests.
		for (int i = 0; i < a.mTabHost.getChildCount(); i++)
			if (a.mTabHost.getChildAt(i).getId() == R.id.title)
				titles.add(((TextView) a.mTabHost.getChildAt(i)).getText().toString());
		assertEquals(List.of("Post", "Profile", "Toppers", "GOTO"), titles);
		ViewPager pager = (ViewPager) a.findViewById(R.id.pager);
		assertTrue(tab(a, 0, AddContent.class).getView().isShown());
		// Tabs and pager stay in step both ways: picking tab 1 moves the pager to page 1, and
		// moving the pager to page 3 below moves the tab host to tab 3.
		tab(a, 1, ProfileFrag.class);
		assertEquals(1, pager.getCurrentItem());
		pager.setCurrentItem(3);
		idle();
		assertEquals(3, a.mTabHost.getCurrentTab());
		assertTrue(a.goToPageFrag.getView().isShown());
		// With the drawer open, back only collapses it: the activity keeps running.
		a.onBackPressed();
		idle();
		assertFalse(a.mDrawer.isOpened() || a.mDrawer.mExpanded);
		assertEquals(a.getString(R.string.handler_text_1), text.getText());
		assertFalse(a.isFinishing());
		// Opening and then closing again with the handle leaves the drawer closed.
		handle(a);
		handle(a);
		assertFalse(a.mDrawer.isOpened());
	}

	@Test
	public void postContentInAPickedLanguage() throws Exception {
		register("Asha");
		storeCategories();
		CategoryExplorer a = explore("Jokes");
		handle(a);
		AddContent add = tab(a, 0, AddContent.class);
		// Posting with no tag picked is refused with the add_tag toast; the spinner's first item
		// is not a tag, so the first real tag, "Funny", sits at position 1.
		add.post.performClick();
		assertEquals(a.getString(R.string.add_tag), toast());
		assertEquals("Funny", add.spinner.getItemAtPosition(1));
		add.spinner.setSelection(1);
		// With a tag picked but no text, the refusal toast is add_content followed by "Joke".
		add.post.performClick();
		assertEquals(a.getString(R.string.add_content) + "Joke", toast());
		add.edit_content.setText("Why did the chicken cross the road?");
		// With a tag and text, posting first asks for a language in a LanguagePicker dialog tagged
		// COUNTRY_PICKER, which lists 16 languages.
		add.post.performClick();
		idle();
		LanguagePicker picker = (LanguagePicker) a.getSupportFragmentManager().findFragmentByTag("COUNTRY_PICKER");
		ListView langs = (ListView) picker.getView().findViewById(R.id.country_picker_listview);
		assertEquals(16, langs.getCount());
		int hindi = -1;
		// Hindi's row is found by its title instead of a fixed position, so a change in the list
		// order does not break the test.
		for (int i = 0; i < langs.getCount(); i++)
			if (text(langs.getAdapter().getView(i, null, langs), R.id.row_title).equals("Hindi"))
				hindi = i;
		langs.performItemClick(null, hindi, 0);
		// The success bar shows once the post has gone through; after that the text box is
		// cleared, Hindi is stored in the local Jokes_Lang table and in the LANGUAGE setting, and
		// the content list reloads with the new post.
		waitFor(() -> add.Success_bar.getVisibility() == View.VISIBLE);
		assertEquals("", add.edit_content.getText().toString());
		assertEquals("Hindi", DBLoader.db.get_language("Jokes_Lang").getString(0));
		waitFor(() -> Data_Loader.getInstance().contentList.size() == 1);
		assertEquals("Why did the chicken cross the road?", Data_Loader.getInstance().contentList.get(0).getContent_body());
		assertEquals("Funny", Data_Loader.getInstance().contentList.get(0).getTag());
		assertEquals("Hindi", prefs().getString("LANGUAGE", null));
	}

	@Test
	public void profileShowsStarsAndRenames() throws Exception {
		int me = register("Asha");
		int bob = user("Bob");
		// This is the first content posted in the test, so the rating below addresses it as
		// content 1.
		post(me, "Jokes", "Funny", "English", "text");
		rate(bob, "Jokes", 1, 4);
		CategoryExplorer a = explore("Jokes");
		handle(a);
		ProfileFrag profile = tab(a, 1, ProfileFrag.class);
		assertEquals("Asha", profile.name.getText().toString());
		assertEquals("" + me, profile.uid.getText().toString());
		// Two rows with one rated category; once Wishes is rated too the count becomes 3, so the
		// list has one row more than there are rated categories, and row 0 is the Jokes total of 4
		// stars.
		waitFor(() -> profile.mListView.getCount() == 2);
		View row = profile.userObjectAdapter.getView(0, null, profile.mListView);
		assertEquals("Jokes", text(row, R.id.content_body));
		assertEquals(4f, ((RatingBar) row.findViewById(R.id.content_rating_bar)).getRating(), 0.01);

		// The first click unlocks the name for editing and the second sends it; the switcher
		// returns to child 0 once the rename is finished.
		profile.enableEditName.performClick();
		assertTrue(profile.name.isEnabled());
		profile.name.setText("Asha K");
		profile.enableEditName.performClick();
		waitFor(() -> profile.name_switcher.getDisplayedChild() == 0);
		assertEquals(a.getString(R.string.success), toast());
		// The new name must land in three places: column 1 of the local user row, the server (read
		// back through get_ratinfo.php) and the saved rename file, whose reName field is reached
		// through reflection.
		assertEquals("Asha K", DBLoader.db.getUserInfo().getString(1));
		assertEquals("Asha K", call("get_ratinfo.php", "user_id", "" + me).getString("name"));
		NewUser reader = new NewUser();
		reader.decrypt_renamedFile();
		Field reName = NewUser.class.getDeclaredField("reName");
		reName.setAccessible(true);
		assertEquals("Asha K", reName.get(reader));

		// The second post gets content id 2, which the rating below targets; the refresh button
		// reloads the list without reopening the page.
		post(me, "Wishes", "New_Year", "English", "text");
		rate(bob, "Wishes", 2, 2);
		profile.getView().findViewById(R.id.refresh).performClick();
		waitFor(() -> profile.mListView.getCount() == 3);
	}

	@Test
	public void toppersRankAuthorsAndReloadWhenEmpty() throws Exception {
		int me = register("Asha");
		int bob = user("Bob");
		CategoryExplorer a = explore("Jokes");
		handle(a);
		TopperListFragment toppers = tab(a, 2, TopperListFragment.class);
		// With no contents yet the toppers page shows switcher child 1 instead of the list; the
		// tap control below retries the load.
		waitFor(() -> toppers.switcher.getDisplayedChild() == 1);

		// Bob's post becomes content 1 and Asha's content 2; Asha gives Bob 5 and Bob gives Asha
		// 3, so Bob ranks first with an average of 5.0 and Asha second.
		post(bob, "Jokes", "Funny", "English", "text");
		post(me, "Jokes", "Kids", "English", "text");
		rate(me, "Jokes", 1, 5);
		rate(bob, "Jokes", 2, 3);
		toppers.tap.performClick();
		waitFor(() -> toppers.switcher.getDisplayedChild() == 0);
		ListView list = toppers.getListView();
		assertEquals(2, list.getCount());
		View first = list.getAdapter().getView(0, null, list), mine = list.getAdapter().getView(1, null, list);
		// The row shows rank in pos, author name in content_body and the average in content_time,
		// with the rating bar set to that average.
		assertEquals("1", text(first, R.id.pos));
		assertEquals("Bob", text(first, R.id.content_body));
		assertEquals("5.0", text(first, R.id.content_time));
		assertEquals(5f, ((RatingBar) first.findViewById(R.id.content_rating_bar)).getRating(), 0.01);
		assertEquals("Asha", text(mine, R.id.content_body));
		assertEquals("2", text(mine, R.id.pos));
		// The asking user's own row is marked with a gray ColorDrawable background; other rows
		// keep a background that is not a ColorDrawable.
		assertEquals(Color.GRAY, ((ColorDrawable) mine.getBackground()).getColor());
		assertFalse(first.getBackground() instanceof ColorDrawable);

		// Clicking a row opens that author's UploaderProfile dialog, tagged "aa", with the
		// author's id passed as the user_id argument.
		list.performItemClick(first, 0, 0);
		idle();
		UploaderProfile up = (UploaderProfile) a.getSupportFragmentManager().findFragmentByTag("aa");
		assertTrue(up.getDialog().isShowing());
		assertEquals("" + bob, up.getArguments().getString("user_id"));
	}

	@Test
	public void goToPageLoadsThatPageAndRejectsOthers() throws Exception {
		int me = register("Asha");
		for (int i = 0; i < 13; i++)
			post(me, "Jokes", "Funny", "English", "text");
		storeCategories();
		CategoryExplorer a = explore("Jokes");
		handle(a);
		GoToPage go = tab(a, 3, GoToPage.class);
		// 13 posts make 2 pages, so the title ends in 2; storeCategories() has already stored the
		// counts, so tapping the title keeps switcher child 0 and does not refresh.
		assertEquals(a.getString(R.string.goto_page) + 2, go.title.getText().toString());
		go.title.performClick(); // pages are known: no refresh
		assertEquals(0, go.switcher.getDisplayedChild());
		View v = go.getView();
		// Go with no number is refused with err_pgNo plus the highest page, 2.
		v.findViewById(R.id.bt_go).performClick();
		assertEquals(a.getString(R.string.err_pgNo) + 2, toast());
		// Digits are appended, so 1 then 2 gives "12"; a short click on bt_cl removes the last
		// digit, leaving "1".
		v.findViewById(R.id.bt_1).performClick();
		v.findViewById(R.id.bt_2).performClick();
		assertEquals("12", go.number.getText().toString());
		v.findViewById(R.id.bt_cl).performClick();
		assertEquals("1", go.number.getText().toString());
		// "10" is also above the 2 pages and gets the same refusal; a long click on bt_cl clears
		// the whole number.
		v.findViewById(R.id.bt_0).performClick();
		v.findViewById(R.id.bt_go).performClick();
		assertEquals(a.getString(R.string.err_pgNo) + 2, toast());
		v.findViewById(R.id.bt_cl).performLongClick();
		assertEquals("", go.number.getText().toString());
		// Page 2 holds the 3 contents beyond the first 10 of the 13; after the jump the stored
		// page_no reads 0 and the drawer collapses.
		v.findViewById(R.id.bt_2).performClick();
		v.findViewById(R.id.bt_go).performClick();
		waitFor(() -> Data_Loader.getInstance().contentList.size() == 3);
		assertEquals(0, prefs().getInt("page_no", -1));
		assertFalse(a.mDrawer.mExpanded);
	}

	@Test
	public void goToPageFetchesUnknownCountsForTheSubCategory() throws Exception {
		int me = register("Asha");
		for (int i = 0; i < 13; i++)
			post(me, "Jokes", i < 3 ? "Kids" : "Funny", "English", "text");
		// Picking the Kids sub category through TAG_Jokes without storeCategories() leaves its
		// counts unknown, so the title shows cont_chng until it is tapped.
		prefs().edit().putString("TAG_Jokes", "Kids").commit();
		CategoryExplorer a = explore("Jokes");
		handle(a);
		GoToPage go = tab(a, 3, GoToPage.class);
		assertEquals(a.getString(R.string.cont_chng), go.title.getText().toString());
		// Tapping the title fetches the counts; 3 Kids contents fit on one page, so the title
		// becomes onepage while the number field stays on screen.
		go.title.performClick();
		waitFor(() -> go.title.getText().toString().equals(a.getString(R.string.onepage)));
		assertNotEquals(View.GONE, go.number.getVisibility());
	}
}
